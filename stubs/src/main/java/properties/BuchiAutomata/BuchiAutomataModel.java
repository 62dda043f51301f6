// Stand-in for the model-checking framework: a Büchi automaton whose transitions are guarded by
// propositional expressions over atoms.
package properties.BuchiAutomata;

import java.util.List;
import java.util.Set;

import properties.PropositionalLogic.PropositionalLogicModel.Declaration;
import properties.PropositionalLogic.PropositionalLogicModel.Expression;

public final class BuchiAutomataModel {

	private BuchiAutomataModel() {
	}

	public record Transition(String source, Expression guard, String target) {
	}

	public record BuchiDeclaration(String initial, Set<String> accepting, List<Transition> transitions)
			implements Declaration {
	}
}
