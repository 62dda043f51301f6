// Stand-in for the model-checking framework: counts configurations and transitions, and keeps the
// graph when full storage is on.
package plug.statespace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import plug.core.IStateSpaceManager;

public class SimpleStateSpaceManager<C, T> implements IStateSpaceManager<C, T> {

	private final Map<C, Integer> numbers = new ConcurrentHashMap<>();
	private final List<C> configurations = new ArrayList<>();
	private final List<GraphView.Edge<T>> transitions = new ArrayList<>();
	private boolean keepConfigurations;
	private boolean keepTransitions;
	private volatile int transitionCount;

	@Override
	public void fullConfigurationStorage() {
		keepConfigurations = true;
	}

	@Override
	public void fullTransitionStorage() {
		keepTransitions = true;
	}

	@Override
	public boolean addConfiguration(C configuration) {
		if (numbers.putIfAbsent(configuration, numbers.size()) != null) {
			return false;
		}
		if (keepConfigurations) {
			configurations.add(configuration);
		}
		return true;
	}

	@Override
	public void addTransition(C source, T transition, C target) {
		transitionCount++;
		if (keepTransitions) {
			transitions.add(new GraphView.Edge<>(numbers.get(source), transition, numbers.get(target)));
		}
	}

	@Override
	public int size() {
		return numbers.size();
	}

	@Override
	public int transitionCount() {
		return transitionCount;
	}

	@Override
	public GraphView<C, T> getGraphView() {
		return new GraphView<>(configurations, transitions);
	}
}
