/*
 * Tests the translation of runtime configurations into a UML model of instance specifications. A
 * Configuration2Model observer initialised on a runtime is saved after firings and must show the
 * latest configuration, including pending events as signal instances with their parameters. The
 * translator's slots are checked to follow the size of the collection they are given.
 * RemoteConfiguration2Model is checked to acknowledge configurations pushed by a server.
 */
package plug.language.emi.configuration.emf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plug.language.emi.StandIn.levelCrossing;

import com.google.gson.JsonParser;

import emi.analysis.server.EMIServer;
import emi.analysis.server.translator.TranslatorFactory;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.ValueSpecification;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plug.language.emi.StandIn;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.runtime.EMIRuntime;

class Configuration2ModelTest {

	@TempDir
	Path dir;

	@Test
	void pendingEventBecomesASignalInstanceWithItsParameter() throws Exception {
		// The lap parameter of approach becomes laps + 7, so with laps at 0 the pending event
		// carries 7, a value that laps alone could not give.
		String model = levelCrossing().replace("\"lap\": \"laps\"", "\"lap\": \"laps + 7\"");
		Path modelFile = dir.resolve("model.json");
		Files.writeString(modelFile, model);
		EMIRuntime runtime = StandIn.runtime(model);
		Configuration2Model observer = new Configuration2Model(
				TranslatorFactory.buildTranslator(modelFile.toString(), "host", "pahole", false));
		observer.init(runtime);
		PlugRuntimeConfiguration initial = runtime.initialConfigurations().iterator().next();
		PlugRuntimeConfiguration near = runtime.fireOneTransition(initial, runtime.fireableTransitionsFrom(initial).get(0));

		// After the first firing the train is Near and an approach event waits in the controller's
		// pool; it is saved as controller_0, with a lap slot of 7.
		String saved = saved(observer);
		assertTrue(saved.contains("name=\"train\">"), saved);
		assertTrue(saved.contains("<value xsi:type=\"uml:LiteralString\" value=\"Near\"/>"), saved);
		assertTrue(saved.contains("<value xsi:type=\"uml:InstanceValue\" instance=\"controller_0\"/>"), saved);
		assertTrue(Pattern.compile("name=\"controller\\[0]\">\\s*<classifier xsi:type=\"uml:Signal\" href=\"[^\"]*#//approach\"/>"
				+ "\\s*<slot>\\s*<definingFeature xsi:type=\"uml:Property\" href=\"[^\"]*#//approach/lap\"/>"
				+ "\\s*<value xsi:type=\"uml:LiteralInteger\" value=\"7\"/>").matcher(saved).find(), saved);

		// once the controller takes the event, its pool is empty again
		runtime.fireOneTransition(near, runtime.fireableTransitionsFrom(near).stream()
				.filter(transition -> runtime.getTranslation(transition).startsWith("{\"object\":\"controller\"")).findFirst().get());
		// Saved again, the model no longer holds controller_0 and refers to gate_0 instead.
		saved = saved(observer);
		assertFalse(saved.contains("controller_0"), saved);
		assertTrue(saved.contains("<value xsi:type=\"uml:InstanceValue\" instance=\"gate_0\"/>"), saved);
	}

	@Test
	void collectionSlotTakesTheCollectionsSize() {
		InstanceSpecificationTranslator translator = new InstanceSpecificationTranslator();
		Slot slot = UMLFactory.eINSTANCE.createSlot();
		// Setting three values and then one shows that the slot keeps only as many values as the
		// new collection: 2 and 3 are dropped and 1 becomes 4.
		translator.setValue(slot, List.of(1, 2, 3));
		translator.setValue(slot, List.of(4));
		assertEquals(List.of(4), slot.getValues().stream().map(ValueSpecification::integerValue).toList());
		// Growing back to three values gives 5, 6 and 7 in order.
		translator.setValue(slot, List.of(5, 6, 7));
		assertEquals(List.of(5, 6, 7), slot.getValues().stream().map(ValueSpecification::integerValue).toList());
	}

	private static String saved(Configuration2Model observer) throws Exception {
		// Registers the XMI factory for the uml extension so that saveModel can write
		// configuration.uml; each call reads that file from the working directory and then deletes
		// it.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("uml", new XMIResourceFactoryImpl());
		((InstanceSpecificationTranslator) observer.getVisitor()).saveModel();
		String saved = Files.readString(Path.of("configuration.uml"));
		Files.delete(Path.of("configuration.uml"));
		return saved;
	}

	@Test
	void remoteTranslationAcknowledgesEveryPushedConfiguration() throws Exception {
		Path copy = Path.of("/home/developer/git/uml-interpreter-c/models/LevelCrossing/LevelCrossing.emi");
		Files.createDirectories(copy.getParent());
		Files.writeString(copy, levelCrossing());
		EMIServer server = new EMIServer(JsonParser.parseString(levelCrossing()).getAsJsonObject());
		ServerSocket pushSocket = new ServerSocket(12347);
		// The server pushes configurations on another thread while main runs on this one; the
		// future completes with the server's count of acknowledged configurations, 92 of the 92
		// the model reaches.
		CompletableFuture<String> pushed = CompletableFuture.supplyAsync(() -> server.push(pushSocket));
		RemoteConfiguration2Model.main(new String[0]);
		assertEquals("Acknowledged 92 of 92 configurations", pushed.get());
	}
}
