// Stand-in for the model-checking framework: the nested depth-first search of Gaiser and Schwoon,
// by recursion.
package plug.explorer.buchi.nested_dfs;

import plug.core.ITransitionRelation;
import plug.statespace.SimpleStateSpaceManager;

public class BA_GaiserSchwoon_Recursive extends NestedDepthFirstSearch {

	public BA_GaiserSchwoon_Recursive(ITransitionRelation<?, ?> runtime) {
		super(runtime, new SimpleStateSpaceManager<>());
	}

	@Override
	protected boolean blue(Object source) {
		colours.put(source, Colour.CYAN);
		for (Object target : successors(source, true)) {
			Colour colour = colours.get(target);
			if (colour == Colour.CYAN && (runtime.isAccepting(source) || runtime.isAccepting(target))
					|| colour == null && blue(target)) {
				return true;
			}
		}
		return leave(source);
	}

	@Override
	protected boolean red(Object source) {
		for (Object target : successors(source, false)) {
			Colour colour = colours.get(target);
			if (colour == Colour.CYAN) {
				return true;
			}
			if (colour == Colour.BLUE) {
				colours.put(target, Colour.RED);
				if (red(target)) {
					return true;
				}
			}
		}
		return false;
	}
}
