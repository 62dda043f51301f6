// Stand-in for the model-checking framework: announces each expanded configuration that has no
// fireable transitions.
package plug.verifiers.deadlock;

import plug.events.Announcer;
import plug.events.ExpandedEvent;

public class DeadlockVerifier {

	public final Announcer announcer = new Announcer();

	public DeadlockVerifier(Announcer explorerAnnouncer) {
		explorerAnnouncer.when(ExpandedEvent.class, (explorer, event) -> {
			if (event.fireableCount() == 0) {
				announcer.announce(new FinalStateDetected(event.configuration()));
			}
		});
	}
}
