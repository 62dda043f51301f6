// Stand-in for the model-checking framework: makes the controller of an execution from a runtime
// and a state-space manager.
package plug.core.execution;

import plug.core.IStateSpaceManager;
import plug.core.ITransitionRelation;
import plug.explorer.buchi.DefaultExecutionController;

@FunctionalInterface
@SuppressWarnings("rawtypes")
public interface ControllerProviderFunction {

	DefaultExecutionController apply(ITransitionRelation runtime, IStateSpaceManager stateSpaceManager);
}
