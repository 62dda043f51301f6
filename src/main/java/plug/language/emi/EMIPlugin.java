/*
 * Registers the EMI UML language with the plug core: the .emi extension, one shared EMILoader, a
 * view per runtime, and the default executions plus a Büchi automaton check.
 */
package plug.language.emi;

import java.util.Map;

import plug.core.ILanguagePlugin;
import plug.core.IRuntimeView;
import plug.core.execution.ControllerProviderFunction;
import plug.explorer.buchi.nested_dfs.BA_GaiserSchwoon_Iterative;
import plug.language.emi.runtime.EMIRuntime;

public class EMIPlugin implements ILanguagePlugin<EMIRuntime> {

	/**
	 * Kept for the plugin's lifetime so the loader's runtime cache survives repeated getRuntime
	 * calls.
	 */
	private EMILoader loader = new EMILoader();

	@Override
	public String[] getExtensions() {
		return new String[] { ".emi" };
	}

	@Override
	public String getName() {
		return "EMI UML";
	}

	@Override
	public EMILoader getLoader() {
		return this.loader;
	}

	@Override
	public IRuntimeView<?, ?> getRuntimeView(EMIRuntime runtime) {
		return new EMIRuntimeView(runtime);
	}

	@Override
	public Map<String, ControllerProviderFunction> executions() {
		final Map<String, ControllerProviderFunction> map = ILanguagePlugin.defaultExecutions();
		map.put("Buch\u00ef Automaton in EMI", BA_GaiserSchwoon_Iterative::new);
		return map;
	}
}
