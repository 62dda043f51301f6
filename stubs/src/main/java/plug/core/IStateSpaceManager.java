// Stand-in for the model-checking framework: stores the configurations and transitions an
// execution reaches.
package plug.core;

import plug.statespace.GraphView;

public interface IStateSpaceManager<C, T> {

	void fullConfigurationStorage();

	void fullTransitionStorage();

	/**
	 * Returns true when the configuration is new.
	 */
	boolean addConfiguration(C configuration);

	/**
	 * Both configurations must have been added.
	 */
	void addTransition(C source, T transition, C target);

	int size();

	int transitionCount();

	GraphView<C, T> getGraphView();
}
