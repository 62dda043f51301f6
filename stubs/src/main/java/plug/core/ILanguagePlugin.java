// Stand-in for the model-checking framework: the class a language plug-in gives the framework.
package plug.core;

import java.util.LinkedHashMap;
import java.util.Map;

import plug.core.execution.ControllerProviderFunction;
import plug.explorer.BFSExplorer;

public interface ILanguagePlugin<R extends ITransitionRelation<?, ?>> {

	String[] getExtensions();

	String getName();

	ILanguageLoader<R> getLoader();

	IRuntimeView<?, ?> getRuntimeView(R runtime);

	default Map<String, ControllerProviderFunction> executions() {
		return defaultExecutions();
	}

	/**
	 * A new map, open to additions, that holds the breadth-first exploration.
	 */
	static Map<String, ControllerProviderFunction> defaultExecutions() {
		Map<String, ControllerProviderFunction> executions = new LinkedHashMap<>();
		executions.put("BFS Explorer", BFSExplorer::new);
		return executions;
	}
}
