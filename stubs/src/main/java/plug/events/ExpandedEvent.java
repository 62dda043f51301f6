// Stand-in for the model-checking framework: a configuration an explorer expanded, with the number
// of its fireable transitions.
package plug.events;

public record ExpandedEvent(Object configuration, int fireableCount) {
}
