// Stand-in for the model-checking framework: how a runtime's configurations and transitions are shown.
package plug.core;

import java.util.List;

import plug.core.view.ConfigurationItem;

public interface IRuntimeView<C, T> {

	ITransitionRelation<C, T> getRuntime();

	List<ConfigurationItem> getConfigurationItems(C configuration);

	String getFireableTransitionDescription(T transition);

	String getActionDescription(Object action);
}
