// Stand-in for the model-checking framework: a reached configuration without fireable transitions.
package plug.verifiers.deadlock;

public record FinalStateDetected(Object configuration) {
}
