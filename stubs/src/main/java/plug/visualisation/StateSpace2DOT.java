// Stand-in for the model-checking framework: writes a state space as a Graphviz DOT digraph.
package plug.visualisation;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

import plug.statespace.GraphView;

public final class StateSpace2DOT {

	private StateSpace2DOT() {
	}

	public static void toDOT(GraphView<?, ?> graph, boolean withLabels, String fileName) {
		try (PrintWriter out = new PrintWriter(fileName)) {
			out.println("digraph state_space {");
			for (int i = 0; i < graph.vertices().size(); i++) {
				out.println("  " + i + (withLabels ? " [label=" + quote(graph.vertices().get(i)) + "]" : "") + ";");
			}
			graph.edges().forEach(edge -> out.println("  " + edge.source() + " -> " + edge.target()
					+ (withLabels ? " [label=" + quote(edge.transition()) + "]" : "") + ";"));
			out.println("}");
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String quote(Object label) {
		return "\"" + String.valueOf(label).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
