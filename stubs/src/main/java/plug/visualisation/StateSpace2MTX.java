// Stand-in for the model-checking framework: writes the adjacency matrix of a state space in
// Matrix Market coordinate format.
package plug.visualisation;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

import plug.statespace.GraphView;

public final class StateSpace2MTX {

	private StateSpace2MTX() {
	}

	public static void toMTX(GraphView<?, ?> graph, String fileName) {
		try (PrintWriter out = new PrintWriter(fileName)) {
			out.println("%%MatrixMarket matrix coordinate pattern general");
			out.println(graph.vertices().size() + " " + graph.vertices().size() + " " + graph.edges().size());
			graph.edges().forEach(edge -> out.println((edge.source() + 1) + " " + (edge.target() + 1)));
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}
}
