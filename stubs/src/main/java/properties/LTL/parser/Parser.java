// Stand-in for the model-checking framework: reads one LTL formula. Atoms stand between double
// quotes; operators by increasing precedence: "->" (right), "||", "&&", "U" (right), then the
// prefixes "!", "[]", "<>" and "X"; constants "true" and "false"; parentheses.
package properties.LTL.parser;

import java.util.List;

import properties.PropositionalLogic.PropositionalLogicModel.Atom;
import properties.PropositionalLogic.PropositionalLogicModel.Binary;
import properties.PropositionalLogic.PropositionalLogicModel.Constant;
import properties.PropositionalLogic.PropositionalLogicModel.DeclarationBlock;
import properties.PropositionalLogic.PropositionalLogicModel.Expression;
import properties.PropositionalLogic.PropositionalLogicModel.ExpressionDeclaration;
import properties.PropositionalLogic.PropositionalLogicModel.Unary;

public final class Parser {

	private static final List<String> PREFIXES = List.of("!", "[]", "<>", "X");

	private final String text;
	private int position;

	private Parser(String text) {
		this.text = text;
	}

	public static DeclarationBlock parseBlock(String text) {
		Parser parser = new Parser(text);
		Expression formula = parser.implication();
		parser.skipSpaces();
		if (parser.position < text.length()) {
			throw parser.error();
		}
		return new DeclarationBlock(List.of(new ExpressionDeclaration(formula)));
	}

	private Expression implication() {
		Expression left = or();
		return accept("->") ? new Binary("->", left, implication()) : left;
	}

	private Expression or() {
		Expression formula = and();
		while (accept("||")) {
			formula = new Binary("||", formula, and());
		}
		return formula;
	}

	private Expression and() {
		Expression formula = until();
		while (accept("&&")) {
			formula = new Binary("&&", formula, until());
		}
		return formula;
	}

	private Expression until() {
		Expression left = prefixed();
		return accept("U") ? new Binary("U", left, until()) : left;
	}

	private Expression prefixed() {
		for (String prefix : PREFIXES) {
			if (accept(prefix)) {
				return new Unary(prefix, prefixed());
			}
		}
		if (accept("true")) {
			return new Constant(true);
		}
		if (accept("false")) {
			return new Constant(false);
		}
		if (accept("(")) {
			Expression formula = implication();
			if (!accept(")")) {
				throw error();
			}
			return formula;
		}
		if (accept("\"")) {
			int end = text.indexOf('"', position);
			if (end < 0) {
				throw error();
			}
			Atom atom = new Atom(text.substring(position, end));
			position = end + 1;
			return atom;
		}
		throw error();
	}

	private void skipSpaces() {
		while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
			position++;
		}
	}

	/**
	 * Consumes the token if it comes next; a word must not run into a following letter or digit.
	 */
	private boolean accept(String token) {
		skipSpaces();
		int end = position + token.length();
		if (!text.startsWith(token, position) || Character.isLetter(token.charAt(token.length() - 1))
				&& end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
			return false;
		}
		position = end;
		return true;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Syntax error at position " + position + " of LTL formula: " + text);
	}
}
