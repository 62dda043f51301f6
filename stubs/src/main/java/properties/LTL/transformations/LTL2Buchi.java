// Stand-in for the model-checking framework: translates the negation of an LTL formula into a
// Büchi automaton by the tableau construction of Gerth, Peled, Vardi and Wolper, then turns its
// generalised acceptance (one set per until) into a single set with a counter.
package properties.LTL.transformations;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntPredicate;

import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.BuchiAutomata.BuchiAutomataModel.Transition;
import properties.PropositionalLogic.PropositionalLogicModel.Atom;
import properties.PropositionalLogic.PropositionalLogicModel.Binary;
import properties.PropositionalLogic.PropositionalLogicModel.Constant;
import properties.PropositionalLogic.PropositionalLogicModel.Expression;
import properties.PropositionalLogic.PropositionalLogicModel.Unary;

public class LTL2Buchi {

	private static final Map<String, String> DUALS = Map.of("&&", "||", "||", "&&", "U", "R", "R", "U");

	private final PrintWriter writer;

	/**
	 * Tableau nodes; node i has the number i + 1, 0 being the initial state.
	 */
	private final List<Node> nodes = new ArrayList<>();

	private static final class Node {
		final Set<Integer> incoming = new LinkedHashSet<>();
		final Set<Expression> pending = new LinkedHashSet<>();
		final Set<Expression> old = new LinkedHashSet<>();
		final Set<Expression> next = new LinkedHashSet<>();

		Node copy() {
			Node copy = new Node();
			copy.incoming.addAll(incoming);
			copy.pending.addAll(pending);
			copy.old.addAll(old);
			copy.next.addAll(next);
			return copy;
		}
	}

	public LTL2Buchi(PrintWriter writer) {
		this.writer = writer;
	}

	/**
	 * Returns an automaton accepting the runs that break the formula, and prints it.
	 */
	public BuchiDeclaration convert(Expression formula) {
		Expression negation = normalize(formula, true);
		nodes.clear();
		Node start = new Node();
		start.incoming.add(0);
		start.pending.add(negation);
		expand(start);

		List<Binary> untils = new ArrayList<>();
		collectUntils(negation, untils);
		List<IntPredicate> acceptanceSets = new ArrayList<>();
		for (Binary until : untils) {
			acceptanceSets.add(number -> number > 0
					&& (!nodes.get(number - 1).old.contains(until) || nodes.get(number - 1).old.contains(until.right())));
		}
		if (acceptanceSets.isEmpty()) {
			acceptanceSets.add(number -> true);
		}
		int count = acceptanceSets.size();

		// degeneralised states are pairs (tableau state, counter), numbered in breadth-first order
		Map<List<Integer>, String> names = new HashMap<>();
		Queue<List<Integer>> queue = new ArrayDeque<>();
		List<Transition> transitions = new ArrayList<>();
		Set<String> accepting = new TreeSet<>();
		names.put(List.of(0, 0), "s0");
		queue.add(List.of(0, 0));
		while (!queue.isEmpty()) {
			List<Integer> source = queue.poll();
			int number = source.get(0), counter = source.get(1);
			if (counter == 0 && acceptanceSets.get(0).test(number)) {
				accepting.add(names.get(source));
			}
			int nextCounter = acceptanceSets.get(counter).test(number) ? (counter + 1) % count : counter;
			for (int i = 0; i < nodes.size(); i++) {
				if (nodes.get(i).incoming.contains(number)) {
					List<Integer> target = List.of(i + 1, nextCounter);
					if (!names.containsKey(target)) {
						names.put(target, "s" + names.size());
						queue.add(target);
					}
					transitions.add(new Transition(names.get(source), guard(nodes.get(i)), names.get(target)));
				}
			}
		}
		BuchiDeclaration automaton = new BuchiDeclaration("s0", accepting, transitions);
		writer.println("Büchi automaton of !" + formula + ": " + names.size() + " states, initial s0, accepting "
				+ accepting);
		transitions.forEach(transition -> writer
				.println("  " + transition.source() + " -> " + transition.target() + " [" + transition.guard() + "]"));
		writer.flush();
		return automaton;
	}

	/**
	 * Negation normal form with "!" on atoms only, and no "->", "[]" or "<>".
	 */
	private static Expression normalize(Expression formula, boolean negated) {
		if (formula instanceof Constant constant) {
			return new Constant(constant.value() != negated);
		}
		if (formula instanceof Atom) {
			return negated ? new Unary("!", formula) : formula;
		}
		if (formula instanceof Unary unary) {
			if (unary.operator().equals("!")) {
				return normalize(unary.operand(), !negated);
			}
			Expression operand = normalize(unary.operand(), negated);
			return switch (unary.operator()) {
			case "X" -> new Unary("X", operand);
			// <> f is true U f, [] f is false R f
			case "<>" -> new Binary(negated ? "R" : "U", new Constant(!negated), operand);
			case "[]" -> new Binary(negated ? "U" : "R", new Constant(negated), operand);
			default -> throw new IllegalArgumentException("Unknown operator " + unary.operator());
			};
		}
		Binary binary = (Binary) formula;
		if (binary.operator().equals("->")) {
			return new Binary(negated ? "&&" : "||", normalize(binary.left(), !negated), normalize(binary.right(), negated));
		}
		return new Binary(negated ? DUALS.get(binary.operator()) : binary.operator(), normalize(binary.left(), negated),
				normalize(binary.right(), negated));
	}

	private static void collectUntils(Expression formula, List<Binary> untils) {
		if (formula instanceof Unary unary) {
			collectUntils(unary.operand(), untils);
		} else if (formula instanceof Binary binary) {
			if (binary.operator().equals("U") && !untils.contains(binary)) {
				untils.add(binary);
			}
			collectUntils(binary.left(), untils);
			collectUntils(binary.right(), untils);
		}
	}

	private static boolean isLiteral(Expression formula) {
		return formula instanceof Constant || formula instanceof Atom
				|| formula instanceof Unary unary && unary.operator().equals("!");
	}

	private static Expression negate(Expression literal) {
		if (literal instanceof Constant constant) {
			return new Constant(!constant.value());
		}
		return literal instanceof Atom ? new Unary("!", literal) : ((Unary) literal).operand();
	}

	private void expand(Node node) {
		if (node.pending.isEmpty()) {
			for (Node other : nodes) {
				if (other.old.equals(node.old) && other.next.equals(node.next)) {
					other.incoming.addAll(node.incoming);
					return;
				}
			}
			nodes.add(node);
			Node successor = new Node();
			successor.incoming.add(nodes.size());
			successor.pending.addAll(node.next);
			expand(successor);
			return;
		}
		Expression formula = node.pending.iterator().next();
		node.pending.remove(formula);
		if (node.old.contains(formula)) {
			expand(node);
			return;
		}
		if (isLiteral(formula)) {
			if (!formula.equals(new Constant(false)) && !node.old.contains(negate(formula))) {
				node.old.add(formula);
				expand(node);
			}
			return;
		}
		node.old.add(formula);
		if (formula instanceof Unary unary) {
			node.next.add(unary.operand());
			expand(node);
			return;
		}
		Binary binary = (Binary) formula;
		if (binary.operator().equals("&&")) {
			node.pending.add(binary.left());
			node.pending.add(binary.right());
			expand(node);
			return;
		}
		// "||", "U" and "R" split the node in two
		Node other = node.copy();
		switch (binary.operator()) {
		case "||" -> {
			node.pending.add(binary.left());
			other.pending.add(binary.right());
		}
		case "U" -> {
			node.pending.add(binary.left());
			node.next.add(binary);
			other.pending.add(binary.right());
		}
		default -> {
			node.pending.add(binary.right());
			node.next.add(binary);
			other.pending.add(binary.left());
			other.pending.add(binary.right());
		}
		}
		expand(node);
		expand(other);
	}

	/**
	 * The conjunction of the node's literals, true without any.
	 */
	private static Expression guard(Node node) {
		Expression guard = null;
		for (Expression formula : node.old) {
			if (isLiteral(formula) && !(formula instanceof Constant)) {
				guard = guard == null ? formula : new Binary("&&", guard, formula);
			}
		}
		return guard == null ? new Constant(true) : guard;
	}
}
