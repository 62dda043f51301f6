// Stand-in for the model-checking framework: the steps of a Büchi automaton, whose guards are read
// on a valuation of its atoms.
package plug.language.buchi.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.BuchiAutomata.BuchiAutomataModel.Transition;
import properties.PropositionalLogic.PropositionalLogicModel.Atom;
import properties.PropositionalLogic.PropositionalLogicModel.Binary;
import properties.PropositionalLogic.PropositionalLogicModel.Constant;
import properties.PropositionalLogic.PropositionalLogicModel.Expression;
import properties.PropositionalLogic.PropositionalLogicModel.Unary;

public class BuchiRuntime {

	private final BuchiDeclaration automaton;
	private final Set<String> atoms = new LinkedHashSet<>();

	public BuchiRuntime(BuchiDeclaration automaton) {
		this.automaton = automaton;
		automaton.transitions().forEach(transition -> collectAtoms(transition.guard()));
	}

	private void collectAtoms(Expression guard) {
		if (guard instanceof Atom atom) {
			atoms.add(atom.code());
		} else if (guard instanceof Unary unary) {
			collectAtoms(unary.operand());
		} else if (guard instanceof Binary binary) {
			collectAtoms(binary.left());
			collectAtoms(binary.right());
		}
	}

	public String[] getAtoms() {
		return atoms.toArray(new String[0]);
	}

	public String getInitial() {
		return automaton.initial();
	}

	public boolean isAccepting(String state) {
		return automaton.accepting().contains(state);
	}

	public List<Transition> getTransitions(String state) {
		List<Transition> transitions = new ArrayList<>();
		automaton.transitions().stream().filter(transition -> transition.source().equals(state)).forEach(transitions::add);
		return transitions;
	}

	/**
	 * Evaluates a guard made of constants, atoms, "!", "&&" and "||".
	 */
	public boolean holds(Expression guard, Predicate<String> atomValue) {
		if (guard instanceof Constant constant) {
			return constant.value();
		}
		if (guard instanceof Atom atom) {
			return atomValue.test(atom.code());
		}
		if (guard instanceof Unary unary && unary.operator().equals("!")) {
			return !holds(unary.operand(), atomValue);
		}
		Binary binary = (Binary) guard;
		return binary.operator().equals("&&")
				? holds(binary.left(), atomValue) && holds(binary.right(), atomValue)
				: holds(binary.left(), atomValue) || holds(binary.right(), atomValue);
	}
}
