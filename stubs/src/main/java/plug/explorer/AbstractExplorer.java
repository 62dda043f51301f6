// Stand-in for the model-checking framework: a controller exploring a runtime into a state-space manager.
package plug.explorer;

import plug.core.IStateSpaceManager;
import plug.core.ITransitionRelation;
import plug.explorer.buchi.DefaultExecutionController;

public abstract class AbstractExplorer<C, T> extends DefaultExecutionController {

	protected final ITransitionRelation<C, T> runtime;
	protected final IStateSpaceManager<C, T> stateSpaceManager;

	protected AbstractExplorer(ITransitionRelation<C, T> runtime, IStateSpaceManager<C, T> stateSpaceManager) {
		this.runtime = runtime;
		this.stateSpaceManager = stateSpaceManager;
	}
}
