// Stand-in for the model-checking framework: a transition an explorer fired.
package plug.events;

public record FiredEvent(Object source, Object transition, Object target) {
}
