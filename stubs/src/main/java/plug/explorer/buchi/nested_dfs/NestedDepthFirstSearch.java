// Stand-in for the model-checking framework: what the two nested depth-first searches of Gaiser and
// Schwoon share. A configuration is white (no colour yet), cyan (on the blue stack), blue (done) or
// red (done by the red search); a cycle through an accepting configuration violates the property.
package plug.explorer.buchi.nested_dfs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plug.core.IStateSpaceManager;
import plug.core.ITransitionRelation;
import plug.events.PropertyEvent;
import plug.explorer.buchi.DefaultExecutionController;

abstract class NestedDepthFirstSearch extends DefaultExecutionController {

	enum Colour {
		CYAN, BLUE, RED
	}

	protected final ITransitionRelation<Object, Object> runtime;
	protected final IStateSpaceManager<Object, Object> stateSpaceManager;
	protected final Map<Object, Colour> colours = new HashMap<>();

	@SuppressWarnings("unchecked")
	NestedDepthFirstSearch(ITransitionRelation<?, ?> runtime, IStateSpaceManager<?, ?> stateSpaceManager) {
		this.runtime = (ITransitionRelation<Object, Object>) runtime;
		this.stateSpaceManager = (IStateSpaceManager<Object, Object>) stateSpaceManager;
	}

	/**
	 * Announces one PropertyEvent, verified when no accepting cycle is reachable.
	 */
	@Override
	public void execute() {
		boolean cycle = false;
		for (Object initial : runtime.initialConfigurations()) {
			if (!colours.containsKey(initial)) {
				stateSpaceManager.addConfiguration(initial);
				if (blue(initial)) {
					cycle = true;
					break;
				}
			}
		}
		announcer.announce(new PropertyEvent(!cycle));
	}

	/**
	 * Returns true when it finds an accepting cycle from the configuration.
	 */
	protected abstract boolean blue(Object configuration);

	/**
	 * The targets of a configuration's fireable transitions; the blue search stores them.
	 */
	protected List<Object> successors(Object source, boolean store) {
		List<Object> targets = new ArrayList<>();
		for (Object transition : runtime.fireableTransitionsFrom(source)) {
			Object target = runtime.fireOneTransition(source, transition);
			if (store) {
				stateSpaceManager.addConfiguration(target);
				stateSpaceManager.addTransition(source, transition, target);
			}
			targets.add(target);
		}
		return targets;
	}

	/**
	 * After the blue search of a configuration: an accepting one seeds the red search.
	 */
	protected boolean leave(Object configuration) {
		if (!runtime.isAccepting(configuration)) {
			colours.put(configuration, Colour.BLUE);
			return false;
		}
		if (red(configuration)) {
			return true;
		}
		colours.put(configuration, Colour.RED);
		return false;
	}

	protected abstract boolean red(Object seed);
}
