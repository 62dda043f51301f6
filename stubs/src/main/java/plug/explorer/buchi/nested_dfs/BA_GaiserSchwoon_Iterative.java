// Stand-in for the model-checking framework: the nested depth-first search of Gaiser and Schwoon,
// with explicit stacks; the state-space manager counts what it reaches.
package plug.explorer.buchi.nested_dfs;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

import plug.core.IStateSpaceManager;
import plug.core.ITransitionRelation;

public class BA_GaiserSchwoon_Iterative extends NestedDepthFirstSearch {

	public BA_GaiserSchwoon_Iterative(ITransitionRelation<?, ?> runtime, IStateSpaceManager<?, ?> stateSpaceManager) {
		super(runtime, stateSpaceManager);
	}

	@Override
	protected boolean blue(Object root) {
		Deque<Map.Entry<Object, Iterator<Object>>> stack = new ArrayDeque<>();
		colours.put(root, Colour.CYAN);
		stack.push(Map.entry(root, successors(root, true).iterator()));
		while (!stack.isEmpty()) {
			Object source = stack.peek().getKey();
			Iterator<Object> targets = stack.peek().getValue();
			if (targets.hasNext()) {
				Object target = targets.next();
				Colour colour = colours.get(target);
				if (colour == Colour.CYAN && (runtime.isAccepting(source) || runtime.isAccepting(target))) {
					return true;
				}
				if (colour == null) {
					colours.put(target, Colour.CYAN);
					stack.push(Map.entry(target, successors(target, true).iterator()));
				}
			} else {
				stack.pop();
				if (leave(source)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected boolean red(Object seed) {
		Deque<Iterator<Object>> stack = new ArrayDeque<>();
		stack.push(successors(seed, false).iterator());
		while (!stack.isEmpty()) {
			if (!stack.peek().hasNext()) {
				stack.pop();
				continue;
			}
			Object target = stack.peek().next();
			Colour colour = colours.get(target);
			if (colour == Colour.CYAN) {
				return true;
			}
			if (colour == Colour.BLUE) {
				colours.put(target, Colour.RED);
				stack.push(successors(target, false).iterator());
			}
		}
		return false;
	}
}
