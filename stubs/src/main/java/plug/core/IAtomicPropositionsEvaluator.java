// Stand-in for the model-checking framework: evaluates the atoms of a property on a runtime.
package plug.core;

public interface IAtomicPropositionsEvaluator<C, T> {

	/**
	 * Returns the identifiers of the atoms, which index the valuations.
	 */
	int[] registerAtomicPropositions(String[] atoms);

	boolean[] getAtomicPropositionValuations(C configuration);

	boolean[] getAtomicPropositionValuations(C source, T fireable, Object payload, C target);
}
