// Stand-in for the model-checking framework: the declarations of a property and the expressions of
// its formulas, propositional logic with the temporal operators of LTL.
package properties.PropositionalLogic;

import java.util.List;

public final class PropositionalLogicModel {

	private PropositionalLogicModel() {
	}

	public interface Declaration {
	}

	public static class DeclarationBlock {

		private final List<Declaration> declarations;

		public DeclarationBlock(List<Declaration> declarations) {
			this.declarations = declarations;
		}

		public List<Declaration> getDeclarations() {
			return declarations;
		}
	}

	public static class ExpressionDeclaration implements Declaration {

		private final Expression expression;

		public ExpressionDeclaration(Expression expression) {
			this.expression = expression;
		}

		public Expression getExpression() {
			return expression;
		}
	}

	/**
	 * Unary operators are "!", "X", "[]" and "<>"; binary ones "&&", "||", "->", "U" and, in the
	 * translation to Büchi automata, "R" (release).
	 */
	public interface Expression {
	}

	public record Constant(boolean value) implements Expression {
		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	public record Atom(String code) implements Expression {
		@Override
		public String toString() {
			return "\"" + code + "\"";
		}
	}

	public record Unary(String operator, Expression operand) implements Expression {
		@Override
		public String toString() {
			return operator + " " + operand;
		}
	}

	public record Binary(String operator, Expression left, Expression right) implements Expression {
		@Override
		public String toString() {
			return "(" + left + " " + operator + " " + right + ")";
		}
	}
}
