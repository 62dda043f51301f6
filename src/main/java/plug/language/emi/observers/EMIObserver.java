package plug.language.emi.observers;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.util.List;

/**
 * Hears what the EMI runtime asks the model interpreter for.
 */
public interface EMIObserver {

	/**
	 * Called with each configuration the runtime reaches.
	 */
	void configurationChanged(EMIConfiguration configuration);

	void fireablesChanged(List<EMIFireableTransitionComposite> fireableTransitions);

	void firedChanged(EMIFireableTransitionComposite firedTransition);
}
