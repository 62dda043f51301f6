package plug.language.emi.configuration.emf;

import java.util.Map;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Signal;

/**
 * Receives one pass over a configuration: start (first pass) or restart, then each object followed
 * by its current state, the events of its pool and its slots, then finish.
 */
public interface ConfigurationVisitor {

	void start();

	void restart();

	void visitObject(String name, Class type);

	void visitCurrentState(String name);

	void visitEventPoolEvent(Signal signal, Map<Property, Object> params);

	void visitSlot(Property definingFeature, Object value);

	void finish();
}
