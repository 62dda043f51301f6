// Stand-in for the model-checking framework: a controller that an execution runs, announcing its events.
package plug.explorer.buchi;

import plug.events.Announcer;

public abstract class DefaultExecutionController {

	protected final Announcer announcer = new Announcer();

	public Announcer getAnnouncer() {
		return announcer;
	}

	public abstract void execute();
}
