// Stand-in for the model-checking framework: breadth-first exploration of a runtime.
package plug.explorer;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;

import plug.core.IStateSpaceManager;
import plug.core.ITransitionRelation;
import plug.events.ExpandedEvent;
import plug.events.FiredEvent;

public class BFSExplorer<C, T> extends AbstractExplorer<C, T> {

	public BFSExplorer(ITransitionRelation<C, T> runtime, IStateSpaceManager<C, T> stateSpaceManager) {
		super(runtime, stateSpaceManager);
	}

	@Override
	public void execute() {
		Queue<C> queue = new ArrayDeque<>();
		for (C initial : runtime.initialConfigurations()) {
			if (stateSpaceManager.addConfiguration(initial)) {
				queue.add(initial);
			}
		}
		while (!queue.isEmpty()) {
			C source = queue.poll();
			Collection<T> fireables = runtime.fireableTransitionsFrom(source);
			announcer.announce(new ExpandedEvent(source, fireables.size()));
			for (T transition : fireables) {
				C target = runtime.fireOneTransition(source, transition);
				if (stateSpaceManager.addConfiguration(target)) {
					queue.add(target);
				}
				stateSpaceManager.addTransition(source, transition, target);
				announcer.announce(new FiredEvent(source, transition, target));
			}
		}
	}
}
