// Stand-in for the model interpreter's translator factory: reads a model file of the interpreter
// stand-in (emi.analysis.server.EMIServer) and builds its Translator.
package emi.analysis.server.translator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import emi.analysis.server.translator.Translator.MetaECTreeItem;

import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.SignalEvent;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

public final class TranslatorFactory {

	private TranslatorFactory() {
	}

	/**
	 * The target, the dwarf tool and the flag choose how the real interpreter reads its binary;
	 * the stand-in reads the model file alone.
	 */
	public static Translator buildTranslator(String emiModel, String target, String dwarfTool, boolean flag)
			throws IOException {
		JsonObject model;
		try (FileReader reader = new FileReader(emiModel, StandardCharsets.UTF_8)) {
			model = JsonParser.parseReader(reader).getAsJsonObject();
		}
		JsonObject classes = model.getAsJsonObject("classes");
		JsonObject signals = model.getAsJsonObject("signals");

		// the model's elements stand in a resource of the model file, so that a saved configuration can refer to them
		Model uml = UMLFactory.eINSTANCE.createModel();
		new ResourceImpl(URI.createFileURI(emiModel)).getContents().add(uml);
		classes.entrySet().forEach(type -> {
			org.eclipse.uml2.uml.Class umlClass = uml.createOwnedClass(type.getKey(), false);
			type.getValue().getAsJsonObject().getAsJsonObject("attributes").keySet()
					.forEach(attribute -> umlClass.createOwnedAttribute(attribute, null));
		});
		signals.entrySet().forEach(signal -> {
			Signal umlSignal = (Signal) uml.createOwnedType(signal.getKey(), UMLPackage.Literals.SIGNAL);
			signal.getValue().getAsJsonArray().forEach(param -> umlSignal.createOwnedAttribute(param.getAsString(), null));
			((SignalEvent) uml.createPackagedElement(signal.getKey(), UMLPackage.Literals.SIGNAL_EVENT)).setSignal(umlSignal);
		});

		MetaECTreeItem root = new MetaECTreeItem("configuration", "configuration", null);
		for (Map.Entry<String, JsonElement> object : model.getAsJsonObject("objects").entrySet()) {
			String name = object.getKey();
			String className = object.getValue().getAsString();
			MetaECTreeItem item = root.add(name, className + "_store", null);
			item.add("cs", "state", configuration -> configuration.getAsJsonObject(name).get("cs"));
			MetaECTreeItem ep = item.add("ep", "event_pool", null);
			ep.add("nbEvents", "int", configuration -> new JsonPrimitive(pool(configuration, name).size()));
			MetaECTreeItem occurred = ep.add("eventOccurred", "event[]", null);
			MetaECTreeItem occurredParams = item.add("ep_params", "event_params_pool", null)
					.add("eventOccurred", "event_params[]", null);
			for (int place = 0; place < model.get("poolSize").getAsInt(); place++) {
				int index = place;
				occurred.add(String.valueOf(place), "event", null).add("signalEventId", "int",
						configuration -> event(configuration, name, index).get("signal"));
				MetaECTreeItem union = occurredParams.add(String.valueOf(place), "event_params", null)
						.add("union", "union", null);
				signals.entrySet().stream().filter(signal -> !signal.getValue().getAsJsonArray().isEmpty()).forEach(signal -> {
					MetaECTreeItem params = union.add(signal.getKey() + "_params", "struct", null);
					signal.getValue().getAsJsonArray().forEach(param -> params.add(param.getAsString(), "int",
							configuration -> event(configuration, name, index).get(param.getAsString())));
				});
			}
			MetaECTreeItem od = item.add("od", className, null);
			classes.getAsJsonObject(className).getAsJsonObject("attributes").entrySet()
					.forEach(attribute -> od.add(attribute.getKey(),
							attribute.getValue().getAsJsonPrimitive().isBoolean() ? "bool" : "int",
							configuration -> configuration.getAsJsonObject(name).get(attribute.getKey())));
		}
		return new Translator(root, uml);
	}

	private static JsonArray pool(JsonObject configuration, String object) {
		return configuration.getAsJsonObject(object).getAsJsonArray("ep");
	}

	private static JsonObject event(JsonObject configuration, String object, int place) {
		JsonArray pool = pool(configuration, object);
		return place < pool.size() ? pool.get(place).getAsJsonObject() : new JsonObject();
	}
}
