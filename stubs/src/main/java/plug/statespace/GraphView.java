// Stand-in for the model-checking framework: the stored state space, configurations by number and
// transitions between those numbers.
package plug.statespace;

import java.util.List;

public record GraphView<C, T>(List<C> vertices, List<Edge<T>> edges) {

	public record Edge<T>(int source, T transition, int target) {
	}
}
