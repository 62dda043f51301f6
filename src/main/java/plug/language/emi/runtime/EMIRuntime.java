/*
 * Exposes the model interpreter as a transition relation for exploration. Every query first sends
 * the given configuration to the client through moveTo, so the interpreter's single current
 * configuration is shared state that each call overwrites. initialConfigurations resets the
 * interpreter and reads the result back. fireableTransitionsFrom and fireOneTransition move to the
 * source, ask the client, and tell the registered observers what came back. Checked client
 * failures pass through ask and surface as the unchecked EMIRuntimeException with only their
 * message, and close must be the last call because it clears the client.
 */
package plug.language.emi.runtime;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.exception.EMIRuntimeException;
import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import plug.core.ITransitionRelation;
import plug.language.emi.analysis.EMIAtomicPropositionEvaluator;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.observers.EMIObserver;

/**
 * Transition relation of a behaviour run by the model interpreter, driven through its client. Each
 * request first makes the given configuration the interpreter's current one.
 */
public class EMIRuntime implements ITransitionRelation<PlugRuntimeConfiguration, EMIFireableTransitionComposite> {

	private EMISynchronousClient client;
	private final EMIAtomicPropositionEvaluator atomicPropositionEvaluator;
	private final List<EMIObserver> observers = new ArrayList<>();

	public EMIRuntime(EMISynchronousClient client, boolean atomSideEffectChecking) {
		this.client = client;
		this.atomicPropositionEvaluator = new EMIAtomicPropositionEvaluator(client, atomSideEffectChecking);
	}

	/**
	 * Checked failures of the client become EMIRuntimeException.
	 */
	private interface ClientCall<V> {
		V call() throws EMIException;
	}

	/**
	 * Lets the ITransitionRelation methods, which declare no checked exceptions, call the client;
	 * only the message of the EMIException is carried over, not the exception itself.
	 */
	private static <V> V ask(ClientCall<V> call) {
		try {
			return call.call();
		} catch (EMIException e) {
			throw new EMIRuntimeException(e.getMessage());
		}
	}

	private void moveTo(PlugRuntimeConfiguration configuration) {
		// The lambda returns null only because ClientCall must yield a value; the other void
		// client calls use the same pattern.
		ask(() -> {
			client.setConfiguration(configuration.getEMIConfiguration());
			return null;
		});
	}

	private PlugRuntimeConfiguration current() {
		// Every configuration read from the interpreter is reported to the observers before it is
		// wrapped, whether it is an initial one or the target of a firing.
		EMIConfiguration configuration = ask(client::getConfiguration);
		observers.forEach(observer -> observer.configurationChanged(configuration));
		return new PlugRuntimeConfiguration(configuration);
	}

	@Override
	public Set<PlugRuntimeConfiguration> initialConfigurations() {
		ask(() -> {
			client.reset();
			return null;
		});
		// reset only changes the interpreter's state; current reads that state back, so the set
		// holds exactly one configuration.
		return Collections.singleton(current());
	}

	@Override
	public List<EMIFireableTransitionComposite> fireableTransitionsFrom(PlugRuntimeConfiguration source) {
		moveTo(source);
		// The interpreter computes fireables on its current configuration, which is why moveTo
		// must come first; another configuration set in between would change the answer.
		List<EMIFireableTransitionComposite> fireables = ask(client::getFireableTransitions);
		observers.forEach(observer -> observer.fireablesChanged(fireables));
		return fireables;
	}

	@Override
	public PlugRuntimeConfiguration fireOneTransition(PlugRuntimeConfiguration source,
			EMIFireableTransitionComposite transition) {
		moveTo(source);
		ask(() -> {
			client.fireTransition(transition);
			return null;
		});
		// Observers hear about the fired transition before its target, because current notifies
		// configurationChanged afterwards.
		observers.forEach(observer -> observer.firedChanged(transition));
		return current();
	}

	/**
	 * Accepting when an object of the configuration is in an accepting state of an observer
	 * automaton.
	 */
	@Override
	public boolean isAccepting(PlugRuntimeConfiguration configuration) {
		// Like the other queries, this leaves the given configuration as the interpreter's current
		// one.
		moveTo(configuration);
		return ask(client::isAccepting);
	}

	@Override
	public EMIAtomicPropositionEvaluator getAtomicPropositionEvaluator() {
		return atomicPropositionEvaluator;
	}

	/**
	 * JSON translation of a configuration.
	 */
	public String getTranslation(EMIConfiguration configuration) {
		return ask(() -> client.translateConfiguration(configuration));
	}

	/**
	 * JSON translation of a transition.
	 */
	public String getTranslation(EMIFireableTransitionComposite transition) {
		return ask(() -> client.translateTransition(transition));
	}

	public void addEMIObserver(EMIObserver observer) {
		observers.add(observer);
	}

	/**
	 * Null once the runtime is closed.
	 */
	public EMISynchronousClient getClient() {
		return client;
	}

	public void close() {
		client.close();
		// A null client is what getClient reports after close; the loader test checks a replaced
		// runtime this way.
		client = null;
	}
}
