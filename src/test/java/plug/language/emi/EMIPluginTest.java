/*
 * Tests the plugin end to end against the level crossing model served in this process. It checks
 * the plugin's name, its extension and two execution names, the tree view and action text for a
 * runtime, and a full breadth-first exploration. It also checks how the loader caches a runtime
 * per configuration file. Each test writes a remote-mode configuration naming the served port,
 * with atom side-effect checking off.
 */
package plug.language.emi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plug.language.emi.StandIn.levelCrossing;
import static plug.language.emi.StandIn.serve;

import emi.analysis.model.EMIFireableTransitionComposite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plug.core.execution.Execution;
import plug.core.view.ConfigurationItem;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.runtime.EMIRuntime;

class EMIPluginTest {

	@TempDir
	Path dir;

	private Path configuration() throws Exception {
		Path file = dir.resolve("config.emi");
		// serve opens a new server on a free port at each call, so every test gets its own
		// interpreter.
		Files.writeString(file, "mode=remote\nport=" + serve(levelCrossing()) + "\nwith_atom_side_effect_checking=false\n");
		return file;
	}

	@Test
	void theFrameworksPart() throws Exception {
		EMIPlugin plugin = new EMIPlugin();
		assertEquals("EMI UML", plugin.getName());
		assertArrayEquals(new String[] { ".emi" }, plugin.getExtensions());
		// The keys are compared as an ordered list, so their order matters as well as their
		// contents.
		assertEquals(List.of("BFS Explorer", "Buch\u00ef Automaton in EMI"), List.copyOf(plugin.executions().keySet()));

		Path configuration = configuration();
		EMIRuntime runtime = plugin.getLoader().getRuntime(configuration.toUri(), Collections.emptyMap());
		EMIRuntimeView view = (EMIRuntimeView) plugin.getRuntimeView(runtime);
		PlugRuntimeConfiguration initial = runtime.initialConfigurations().iterator().next();
		// The first item is the root of the tree and its first child the first object, whose
		// children come in the order class, cs, laps, ep.
		ConfigurationItem train = view.getConfigurationItems(initial).get(0).getChildren().get(0);
		assertEquals("train", train.getName());
		assertEquals(List.of("class = Train", "cs = Far", "laps = 0", "ep"),
				train.getChildren().stream().map(ConfigurationItem::getName).toList());
		List<EMIFireableTransitionComposite> fireables = runtime.fireableTransitionsFrom(initial);
		assertEquals(1, fireables.size());
		assertEquals("train: Far -> Near [laps < 2] / controller.approach", view.getActionDescription(fireables.get(0)));
		// A null action is described as the text null instead of raising an error.
		assertEquals("null", view.getActionDescription(null));

		Execution execution = new Execution("BFS Explorer", configuration, plugin, plugin.executions().get("BFS Explorer"),
				Execution.TransitionStorageType.PARENT, Collections.emptySet());
		execution.initialize();
		execution.run().join();
		assertEquals(Execution.CompletenessStatus.COMPLETE, execution.resultStatus());
		// 92 configurations and 220 transitions are also the figures the command-line tests expect
		// for this model.
		assertEquals(92, execution.configurationCount());
		assertEquals(220, execution.transitionCount());
	}

	@Test
	void loaderReusesTheRuntimeUntilTheFileChangesOrItCloses() throws Exception {
		EMILoader loader = new EMILoader();
		Path configuration = configuration();
		EMIRuntime first = loader.getRuntime(configuration.toString());
		assertSame(first, loader.getRuntime(configuration.toString()));

		// Appending a comment leaves every setting as it was, yet the loader still builds a new
		// runtime and closes the old one.
		Files.writeString(configuration, Files.readString(configuration) + "# changed\n");
		EMIRuntime second = loader.getRuntime(configuration.toString());
		assertNotSame(first, second);
		assertTrue(first.getClient() == null, "the replaced runtime is closed");

		second.close();
		// After close, asking again yields a fresh runtime instead of the closed one.
		assertNotSame(second, loader.getRuntime(configuration.toString()));
	}
}
