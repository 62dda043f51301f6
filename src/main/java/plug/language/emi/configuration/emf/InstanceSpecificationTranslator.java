/*
 * Builds a UML object model from visitor callbacks that describe a configuration, and can save it
 * as an XMI file. Each visitObject call selects the current object, creating it on first sight of
 * its name, and the following visitCurrentState, visitEventPoolEvent and visitSlot calls fill that
 * object's slots, so visitObject must come first. Objects persist across restart and are updated
 * in place, while the event pool is emptied and refilled with fresh signal instances on every
 * pass. start names the synthetic ActiveObject class and attaches its current-state and event-pool
 * properties; any object given either slot also gets that class as a classifier.
 */
package plug.language.emi.configuration.emf;

import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.InstanceValue;
import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralSpecification;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

public class InstanceSpecificationTranslator implements ConfigurationVisitor {

	private final UMLFactory uml = UMLFactory.eINSTANCE;
	/**
	 * Index by object name so a later pass finds and reuses the object created earlier; objects
	 * keeps creation order for saving.
	 */
	private final Map<String, InstanceSpecification> objectsByName;
	private final List<InstanceSpecification> objects;
	/**
	 * Signal instances created for event-pool entries; they are rebuilt on each pass and saved as
	 * root elements.
	 */
	private final List<InstanceSpecification> signalInstances;

	private final Class aoClass;
	private final Property csProperty;
	private final Property epProperty;
	private final List<Class> additionalClasses;

	private final boolean incremental;

	public InstanceSpecificationTranslator() {
		objectsByName = new HashMap<>();
		objects = new ArrayList<>();
		signalInstances = new ArrayList<>();

		aoClass = uml.createClass();
		csProperty = uml.createProperty();
		epProperty = uml.createProperty();
		// Holds only aoClass; saveModel adds it to the resource next to the objects.
		additionalClasses = Collections.unmodifiableList(CollectionLiterals.newArrayList(aoClass));

		incremental = true;
		currentObject = null;
	}

	@Override
	public void start() {
		// The constructor creates the class and properties unnamed and unattached, so start must
		// run before any visit or save.
		aoClass.setName("ActiveObject");
		aoClass.getOwnedAttributes().add(csProperty);
		aoClass.getOwnedAttributes().add(epProperty);
		csProperty.setName("__currentState__");
		epProperty.setName("__eventPool__");
	}

	/*
	 * Detaches the given objects from their defining features and classifiers.
	 */
	public void clearObjects(List<InstanceSpecification> objects) {
		// Slots stay in their objects; only the references to features and classifiers are
		// removed.
		objects.forEach(object -> {
			object.getSlots()
				.forEach(slot -> {
					slot.setDefiningFeature(null);
				});

			object.getClassifiers().clear();
		});
	}

	@Override
	public void restart() {
		// incremental is always true, so the translated objects are kept and the visit methods
		// update them in place. Only the event pools are emptied, since each pass adds their events anew.
		if (incremental) {
			// getSlot gives null for objects that never had an event pool, hence the Optional;
			// clearing the pool also makes new signal names start again at index 0.
			objects.forEach(object -> Optional.ofNullable(getSlot(object, epProperty)).ifPresent(slot -> slot.getValues().clear()));
			signalInstances.clear();
			return;
		}

		clearObjects(objects);
		clearObjects(signalInstances);

		objects.clear();
		objectsByName.clear();
		signalInstances.clear();

		start();
	}

	private InstanceSpecification currentObject;

	@Override
	public void visitObject(String name, Class type) {
		// The model contains at most 1 instance of a class with a given name 
		currentObject =
				Optional.ofNullable(objectsByName.get(name))
				.orElseGet(() -> {
					// The type is applied only when the object is created, so a different type
					// passed later for an existing name has no effect.
					InstanceSpecification object =
							uml.createInstanceSpecification();
					objectsByName.put(name, object);
					objects.add(object);
					object.setName(name);
					object.getClassifiers().add(type);
					return object;
				});
	}

	/**
	 * Adds the ActiveObject class to the classifiers of the current object if it is not there yet.
	 */
	public boolean addActiveObjectIfMissing() {
		// Returns true only when the class was actually added, false when it was already present.
		return
				!currentObject.getClassifiers().contains(aoClass)
				? currentObject.getClassifiers().add(aoClass)
						: false;
	}

	public Slot getSlot(InstanceSpecification object, Property definingFeature) {
		// Matches the feature by identity and yields null when the object has no such slot.
		return IterableExtensions.findFirst(object.getSlots(),
				slot -> slot.getDefiningFeature() == definingFeature);
	}

	@Override
	public void visitCurrentState(String name) {
		Slot slot =
				Optional.ofNullable(getSlot(currentObject, csProperty))
				.orElseGet(() -> {
					// Owning a current-state slot makes the object an ActiveObject.
					addActiveObjectIfMissing();
					Slot csSlot = uml.createSlot();
					currentObject.getSlots().add(csSlot);
					csSlot.setDefiningFeature(csProperty);
					return csSlot;
				});

		// There should be only one value
		if (slot.getValues().isEmpty()) {
			slot.getValues().add(
					translateValue(name));
		} else {
			LiteralString valueSpecification = (LiteralString) slot.getValues().get(0);
			valueSpecification.setValue(name);
		}
	}

	@Override
	public void visitEventPoolEvent(Signal signal, Map<Property, Object> params) {
		Slot epSlot =
				Optional.ofNullable(getSlot(currentObject, epProperty))
				.orElseGet(() -> {
					addActiveObjectIfMissing();
					Slot slot = uml.createSlot();
					slot.setDefiningFeature(epProperty);
					currentObject.getSlots().add(slot);
					return slot;
				});

		InstanceSpecification object = uml.createInstanceSpecification();
		signalInstances.add(object);
		// The index is the pool size before the new value is added: an object "gate" with two
		// pooled events gets "gate[2]".
		object.setName(currentObject.getName() + "[" + epSlot.getValues().size() + "]");
		object.getClassifiers().add(signal);

		InstanceValue iv = uml.createInstanceValue();
		iv.setInstance(object);
		epSlot.getValues().add(iv);

		// Each signal parameter becomes its own slot on the signal instance, translated by
		// setValue.
		params.forEach((definingFeature, value) -> {
			Slot paramSlot = uml.createSlot();
			object.getSlots().add(paramSlot);
			paramSlot.setDefiningFeature(definingFeature);
			setValue(paramSlot, value);		
		});
	}

	/**
	 * Translates EMI values to UML literal specifications
	 */
	public LiteralSpecification translateValue(Object value) {
		if (value instanceof Boolean) {
			LiteralBoolean ret = uml.createLiteralBoolean();
			ret.setValue((Boolean)value);
			return ret;
		}

		if (value instanceof Integer) {
			LiteralInteger ret = uml.createLiteralInteger();
			ret.setValue((Integer)value);
			return ret;
		}

		if (value instanceof String) {
			LiteralString ret = uml.createLiteralString();
			ret.setValue((String)value);
			return ret;
		}

		LiteralString ret = uml.createLiteralString();
		ret.setValue("error: cannot translate value " + value + " of type " + value.getClass() + " to UML");
		return ret;
	}

	/**
	 * Expects vs to be the literal kind translateValue would build for value, and writes only when
	 * the stored value differs.
	 */
	public void updateValue(ValueSpecification vs, Object value) {
		if (value instanceof Boolean) {
			LiteralBoolean lb = (LiteralBoolean)vs;
			if (lb.isValue() != (Boolean)value)
				lb.setValue((Boolean)value);
			return;
		}

		if (value instanceof Integer) {
			LiteralInteger li = (LiteralInteger)vs;
			if (li.getValue() != (Integer)value)
				li.setValue((Integer)value);
			return;
		}

		if (value instanceof String) {
			LiteralString ls = (LiteralString)vs;
			if (!ls.getValue().contentEquals((String)value))
				ls.setValue((String)value);
			return;
		}

		((LiteralString)vs).setValue("error: cannot translate value " + value + " of type " + value.getClass() + " to UML");
	}

	/**
	 * Returns the result of adding when the slot was empty, and FALSE when existing values were
	 * updated instead.
	 */
	public Boolean setValue(Slot slot, Object value) {		
		if (value instanceof Collection<?>) {
			if (slot.getValues().isEmpty()) {
				// Iterables.addAll reports false for an empty collection, since nothing is added.
				return Iterables.addAll(slot.getValues(),
						Iterables.transform((Collection<?>)value, v -> translateValue(v)));
			} else {
				// Existing values are updated in order, extra elements of the collection are
				// appended, and values beyond the collection's size are removed.
				Iterator<ValueSpecification> vss = slot.getValues().iterator();
				List<ValueSpecification> added = new ArrayList<>();
				((Collection<?>)value).forEach(v -> {
					if (vss.hasNext())
						updateValue(vss.next(), v);
					else
						added.add(translateValue(v));
				});
				while (vss.hasNext()) {
					vss.next();
					vss.remove();
				}
				slot.getValues().addAll(added);

				return Boolean.FALSE;
			}
		} else {
			if (slot.getValues().isEmpty()) {
				return slot.getValues().add(translateValue(value));
			} else {
				updateValue(slot.getValues().get(0), value);
				return Boolean.FALSE;
			}
		}
	}

	/**
	 * Arbitrary slot value
	 */
	@Override
	public void visitSlot(Property definingFeature, Object value) {
		//TODO to optimize: we don't need to update ALL values every time
		// value may be a collection

		Slot slot =
				Optional.ofNullable(getSlot(currentObject, definingFeature))
				.orElseGet(() -> {
					// Ordinary slots, unlike the state and pool slots, do not add the ActiveObject
					// classifier.
					Slot s = uml.createSlot();
					s.setDefiningFeature(definingFeature);
					currentObject.getSlots().add(s);
					return s;
				});

		setValue(slot, value);
	}

	@Override
	public void finish() {
	}

	public void saveModel() {
		ResourceSetImpl resourceSet = new ResourceSetImpl();

		// The file name is relative, so the file lands in the working directory.
		Resource resource = resourceSet.createResource(URI.createFileURI("configuration.uml"));

		XMIResource xmiResource = (XMIResource)resource;

		// All three groups become root elements of the one resource, so references between them
		// resolve within the file.
		xmiResource.getContents().addAll(objects);

		xmiResource.getContents().addAll(additionalClasses);

		xmiResource.getContents().addAll(signalInstances);

		// Fixed IDs keep references to the class and its properties the same across saves.
		xmiResource.setID(aoClass, "ActiveObject");
		xmiResource.setID(csProperty, "ActiveObject_currentState");
		xmiResource.setID(epProperty, "ActiveObject_eventPool");
		// Signal IDs derive from their names: "gate[2]" becomes "gate_2".
		signalInstances.forEach(instance -> 
		xmiResource.setID(instance, instance.getName()
				.replaceAll("\\[", "_")
				.replaceAll("]", "")));

		try {
			xmiResource.save(Collections.emptyMap());
		} catch (IOException e) {
			// The IOException leaves unchecked, so callers need no throws clause.
			throw Exceptions.sneakyThrow(e);
		}
	}
}
