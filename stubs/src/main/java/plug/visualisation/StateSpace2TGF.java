// Stand-in for the model-checking framework: writes a state space in Trivial Graph Format.
package plug.visualisation;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

import plug.statespace.GraphView;

public final class StateSpace2TGF {

	private StateSpace2TGF() {
	}

	/**
	 * One line per configuration, "#", then one line per transition; with labels, each line ends
	 * with the configuration or the transition.
	 */
	public static void toTGF(GraphView<?, ?> graph, boolean withLabels, String fileName) {
		try (PrintWriter out = new PrintWriter(fileName)) {
			for (int i = 0; i < graph.vertices().size(); i++) {
				out.println(i + (withLabels ? " " + graph.vertices().get(i) : ""));
			}
			out.println("#");
			graph.edges().forEach(edge -> out.println(edge.source() + " " + edge.target()
					+ (withLabels ? " " + edge.transition() : "")));
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}
}
