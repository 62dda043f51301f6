// Stand-in for the model interpreter's translator: the tree of the fields of a configuration, each
// reading its value out of a configuration's JSON, and the UML elements of the model's classes and
// signals, built by TranslatorFactory from the model file.
package emi.analysis.server.translator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import emi.analysis.model.EMIConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;

public class Translator {

	private final MetaECTreeItem root;
	private final SymbolMatcher symbolMatcher;

	Translator(MetaECTreeItem root, Package model) {
		this.root = root;
		this.symbolMatcher = new SymbolMatcher(model);
	}

	public MetaECTreeItem getMetaECTreeRoot() {
		return root;
	}

	public SymbolMatcher getSymbolMatcher() {
		return symbolMatcher;
	}

	/**
	 * One field of a configuration; a leaf reads its value out of the configuration.
	 */
	public static class MetaECTreeItem {

		private final String name;
		private final String type;
		private final Function<JsonObject, JsonElement> reader;
		private final List<MetaECTreeItem> children = new ArrayList<>();

		MetaECTreeItem(String name, String type, Function<JsonObject, JsonElement> reader) {
			this.name = name;
			this.type = type;
			this.reader = reader;
		}

		MetaECTreeItem add(String name, String type, Function<JsonObject, JsonElement> reader) {
			MetaECTreeItem child = new MetaECTreeItem(name, type, reader);
			children.add(child);
			return child;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public List<MetaECTreeItem> getChildren() {
			return children;
		}

		public boolean isLeaf() {
			return children.isEmpty();
		}

		/**
		 * The field's value in the configuration as text, empty where the configuration has none
		 * (a free place of an event pool).
		 */
		public String computeValue(EMIConfiguration configuration) {
			JsonElement value = reader.apply(JsonParser.parseString(configuration.toString()).getAsJsonObject());
			return value == null || value.isJsonNull() ? "" : value.getAsString();
		}
	}

	/**
	 * Finds the UML element of a class name or of a signal event id.
	 */
	public static class SymbolMatcher {

		private final Package model;

		SymbolMatcher(Package model) {
			this.model = model;
		}

		public <T extends NamedElement> T search(java.lang.Class<T> type, String name) {
			return model.getPackagedElements().stream().filter(type::isInstance).map(type::cast)
					.filter(element -> name.equals(element.getName())).findFirst().orElse(null);
		}
	}
}
