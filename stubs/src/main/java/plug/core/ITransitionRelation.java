// Stand-in for the model-checking framework: the transition relation that a runtime gives.
package plug.core;

import java.util.Collection;
import java.util.Set;

public interface ITransitionRelation<C, T> {

	Set<C> initialConfigurations();

	Collection<T> fireableTransitionsFrom(C source);

	C fireOneTransition(C source, T transition);

	/**
	 * Whether a configuration is accepting, for the search of accepting cycles.
	 */
	default boolean isAccepting(C configuration) {
		return false;
	}

	default IAtomicPropositionsEvaluator<C, T> getAtomicPropositionEvaluator() {
		return null;
	}
}
