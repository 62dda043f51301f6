// Stand-in for the model-checking framework: hands each announced event to the listeners of its class.
package plug.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class Announcer {

	private final List<BiConsumer<Announcer, Object>> listeners = new ArrayList<>();

	public <E> void when(Class<E> eventClass, BiConsumer<Announcer, E> listener) {
		listeners.add((announcer, event) -> {
			if (eventClass.isInstance(event)) {
				listener.accept(announcer, eventClass.cast(event));
			}
		});
	}

	public void announce(Object event) {
		listeners.forEach(listener -> listener.accept(this, event));
	}
}
