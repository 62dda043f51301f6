// Stand-in for the model-checking framework: the synchronous product of a plug-in's runtime (the
// Kripke structure) and a Büchi automaton. The automaton reads the valuation of each Kripke step;
// a configuration without fireable transitions stutters.
package plug.language.buchikripke.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import plug.core.IAtomicPropositionsEvaluator;
import plug.core.ITransitionRelation;
import plug.core.RuntimeDescription;
import plug.language.buchi.runtime.BuchiRuntime;
import properties.BuchiAutomata.BuchiAutomataModel;

public class KripkeBuchiProductSemantics
		implements ITransitionRelation<KripkeBuchiProductSemantics.Configuration, KripkeBuchiProductSemantics.Transition> {

	public record Configuration(Object kripke, String buchi) {
	}

	public record Transition(Object kripkeTransition, Object kripkeTarget, String buchiTarget) {
	}

	private final ITransitionRelation<Object, Object> kripke;
	private final BuchiRuntime buchi;
	private final IAtomicPropositionsEvaluator<Object, Object> evaluator;
	private final Map<String, Integer> atomIds = new HashMap<>();

	/**
	 * Registers the automaton's atoms with the evaluator of the Kripke runtime.
	 */
	@SuppressWarnings("unchecked")
	public KripkeBuchiProductSemantics(RuntimeDescription kripke, BuchiRuntime buchi) {
		this.kripke = (ITransitionRelation<Object, Object>) kripke.getRuntime();
		this.buchi = buchi;
		this.evaluator = this.kripke.getAtomicPropositionEvaluator();
		String[] atoms = buchi.getAtoms();
		int[] ids = evaluator.registerAtomicPropositions(atoms);
		for (int i = 0; i < atoms.length; i++) {
			atomIds.put(atoms[i], ids[i]);
		}
	}

	@Override
	public Set<Configuration> initialConfigurations() {
		Set<Configuration> initial = new LinkedHashSet<>();
		kripke.initialConfigurations().forEach(configuration -> initial.add(new Configuration(configuration, buchi.getInitial())));
		return initial;
	}

	@Override
	public Collection<Transition> fireableTransitionsFrom(Configuration source) {
		List<Transition> transitions = new ArrayList<>();
		Collection<Object> fireables = kripke.fireableTransitionsFrom(source.kripke());
		if (fireables.isEmpty()) {
			addBuchiSteps(transitions, source, null, source.kripke(), evaluator.getAtomicPropositionValuations(source.kripke()));
		}
		for (Object fireable : fireables) {
			Object target = kripke.fireOneTransition(source.kripke(), fireable);
			addBuchiSteps(transitions, source, fireable, target,
					evaluator.getAtomicPropositionValuations(source.kripke(), fireable, null, target));
		}
		return transitions;
	}

	private void addBuchiSteps(List<Transition> transitions, Configuration source, Object fireable, Object target,
			boolean[] valuation) {
		for (BuchiAutomataModel.Transition step : buchi.getTransitions(source.buchi())) {
			if (buchi.holds(step.guard(), atom -> valuation[atomIds.get(atom)])) {
				transitions.add(new Transition(fireable, target, step.target()));
			}
		}
	}

	@Override
	public Configuration fireOneTransition(Configuration source, Transition transition) {
		return new Configuration(transition.kripkeTarget(), transition.buchiTarget());
	}

	@Override
	public boolean isAccepting(Configuration configuration) {
		return buchi.isAccepting(configuration.buchi());
	}
}
