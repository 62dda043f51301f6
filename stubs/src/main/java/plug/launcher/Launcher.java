// Stand-in for the model-checking framework's host, as a short example of its part: it loads the
// plug-in's runtime for a ".emi" configuration file, shows the initial configuration and its
// fireable transitions, then runs one of the plug-in's executions.
// Usage: java -cp <jar> plug.launcher.Launcher <config.emi> [<execution name>]
package plug.launcher;

import java.nio.file.Path;
import java.util.Collections;

import plug.core.ILanguagePlugin;
import plug.core.IRuntimeView;
import plug.core.ITransitionRelation;
import plug.core.execution.Execution;
import plug.core.view.ConfigurationItem;
import plug.language.emi.EMIPlugin;

public final class Launcher {

	private Launcher() {
	}

	public static void main(String[] args) throws InterruptedException {
		run(new EMIPlugin(), args);
	}

	private static <R extends ITransitionRelation<?, ?>> void run(ILanguagePlugin<R> plugin, String[] args)
			throws InterruptedException {
		System.out.println("Plug-in \"" + plugin.getName() + "\" for " + String.join(", ", plugin.getExtensions()));
		System.out.println("Executions: " + plugin.executions().keySet());
		show(plugin.getRuntimeView(plugin.getLoader().getRuntime(args[0])));

		String name = args.length > 1 ? args[1] : plugin.executions().keySet().iterator().next();
		Execution execution = new Execution(name, Path.of(args[0]), plugin, plugin.executions().get(name),
				Execution.TransitionStorageType.PARENT, Collections.emptySet());
		execution.initialize();
		execution.run().join();
		System.out.println("\"" + name + "\" " + execution.resultStatus() + ": " + execution.configurationCount()
				+ " configurations, " + execution.transitionCount() + " transitions, " + execution.verificationStatus());
	}

	private static <C, T> void show(IRuntimeView<C, T> view) {
		C initial = view.getRuntime().initialConfigurations().iterator().next();
		System.out.println("Initial configuration:");
		view.getConfigurationItems(initial).forEach(item -> print(item, "  "));
		System.out.println("Fireable transitions:");
		view.getRuntime().fireableTransitionsFrom(initial)
				.forEach(transition -> System.out.println("  " + view.getActionDescription(transition)));
	}

	private static void print(ConfigurationItem item, String indent) {
		System.out.println(indent + item.getName());
		item.getChildren().forEach(child -> print(child, indent + "  "));
	}
}
