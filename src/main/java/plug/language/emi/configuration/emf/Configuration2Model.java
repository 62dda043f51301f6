/*
 * Turns each configuration reported by the runtime into calls on a ConfigurationVisitor, by
 * walking the translator's meta tree of objects and their meta slots. configurationChanged creates
 * or restarts the visitor, reports each root child as an object, then its current state, its event
 * pool events and its slots, and calls finish last. Slot values are converted by translateValue.
 * Classifier attributes are kept in a per-classifier cache. Package-private accessors expose the
 * translator and visitor to the consumer classes of this package.
 */
package plug.language.emi.configuration.emf;

import com.google.common.base.Objects;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;
import emi.analysis.server.translator.Translator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.SignalEvent;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.IteratorExtensions;

import plug.language.emi.observers.EMIObserver;
import plug.language.emi.runtime.EMIRuntime;

/**
 * A class interested in translating EMIConfiguration instances in Java
 * objects, represented using EMF instances.
 * 
 * It implements the EMIObserver interface so that it can be notified of
 * changes in EMIConfiguration, and fire a ConfigurationVisitor external
 * observer on the object.
 */
public class Configuration2Model implements EMIObserver {

  /**
   * Supplies both the meta tree that is walked and the symbol matcher that resolves UML classes
   * and signal events by name.
   */
  private final Translator translator;

  public Configuration2Model(Translator translator) {
    super();
    this.translator = translator;
  }

  /**
   * Only registers this object; no visitor exists until the first configurationChanged call.
   */
  public void init(final EMIRuntime runtime) {
    System.out.println("Initializing Configuration2Model");
    runtime.addEMIObserver(this);
  }

  /**
   * Created lazily on the first configuration and reused for later ones, so one visitor sees every
   * configuration in turn.
   */
  private ConfigurationVisitor visitor = null;

  // accessors used by the helper consumers of this package
  Translator getTranslator() {
    return translator;
  }

  ConfigurationVisitor getVisitor() {
    return visitor;
  }

  @Override
  public void configurationChanged(final EMIConfiguration configuration) {
    // The first call builds an InstanceSpecificationTranslator and calls start; each later call
    // only calls restart on the same visitor.
    if (visitor == null) {
      visitor = new InstanceSpecificationTranslator();
      visitor.start();
    } else
      visitor.restart();

    // Each root child is one object, and its type names the UML class once a trailing "_store" is
    // removed, so "Buffer_store" is searched as "Buffer"; "_store" elsewhere in the name is kept.
    translator.getMetaECTreeRoot().getChildren().forEach(item -> {
      final org.eclipse.uml2.uml.Class classifier = translator
          .getSymbolMatcher().search(org.eclipse.uml2.uml.Class.class,
              item.getType().replaceFirst("_store$", ""));
      visitor.visitObject(item.getName(), classifier);
      item.getChildren().forEach(metaSlot -> {
        final String name = metaSlot.getName();
        boolean matched = false;

        if (name != null) {
          switch (name) {

            // The current state is reported before any event pool events, and the sibling "ep" and
            // "ep_params" items are read from here rather than in their own cases.
            case "cs": {
              matched = true;
              visitor.visitCurrentState(metaSlot.computeValue(configuration));
              final Translator.MetaECTreeItem ep = get(item, "ep");
              if (ep != null) {
                // nbEvents arrives as text; a value that is not a decimal integer makes parseInt
                // throw and ends the walk for this configuration.
                final int n = Integer
                    .parseInt(get(ep, "nbEvents").computeValue(configuration));
                if (n > 0) {
                  final Translator.MetaECTreeItem epParams = get(item, "ep_params");
                  // Only the first n eventOccurred entries are live, so with nbEvents "2" and five
                  // entries only the first two are visited, in order.
                  IterableExtensions.take(get(ep, "eventOccurred").getChildren(), n).forEach(eventOccurred -> {

                    final Signal signal = translator.getSymbolMatcher()
                        .search(SignalEvent.class, get(eventOccurred, "signalEventId").computeValue(configuration))
                        .getSignal();
                    final LinkedHashMap<Property, Object> params = new LinkedHashMap<Property, Object>();
                    //describing EventPool parameters
                    if (epParams != null) {
                      // Parameters of an event are found at ep_params / eventOccurred / <same
                      // entry name> / union / <signal name>_params.
                      final Translator.MetaECTreeItem union =
                                get(
                                    get(
                                        get(
                                            epParams,
                                            "eventOccurred"),
                                        eventOccurred.getName()),
                                    "union");
                        final Translator.MetaECTreeItem p =
                                get(union, 
                                    signal.getName()+"_params");
                        if (p != null)
                          p.getChildren().forEach(eventParam -> {
                            // Each parameter is keyed by the signal attribute of the same name, so
                            // the map keeps the order of the tree's parameter items.
                            final Functions.Function1<Property, Boolean> matchesParam = property -> Objects
                                    .equal(property.getName(), eventParam.getName());
                            params.put(
                                IterableExtensions.findFirst(cachedAllAttributes(signal), matchesParam),
                                translateValue(configuration, eventParam));
                          });
                    }
                    visitor.visitEventPoolEvent(signal, params);
                  });
                }

              }
              break;
            }
            
            // The event pool is already handled by the "cs" case, so these names are only marked
            // as known to avoid the warning.
            case "ep":
            {
              matched = true;
                break;
            }
            
            case "ep_params":
            {
              matched = true;
              break;
            }

            // Each child of "od" is one slot, matched to the classifier attribute of the same
            // name, or to null when the classifier has no such attribute.
            case "od":
            {
              matched = true;
              metaSlot.getChildren().forEach(slot -> {
                final Functions.Function1<Property, Boolean> matchesSlot = property -> Objects
                    .equal(property.getName(), slot.getName());
                final Property property = 
                    IterableExtensions.findFirst(cachedAllAttributes(classifier), matchesSlot);
                
                Object value = null;
                // A leaf gives one converted value; a non-leaf gives a list holding the converted
                // value of each child, in tree order.
                if (slot.isLeaf())
                        value = translateValue(configuration, slot);
                else {
                  Functions.Function1<Translator.MetaECTreeItem, Object> mapper = (child -> translateValue(configuration, child));
                  value = IteratorExtensions.toList(
                        IteratorExtensions.map(slot.getChildren().iterator(), mapper));
                  }
                visitor.visitSlot(property, value);
            });
            break;
            }


            // Any other name is marked as matched and only logged, so the walk continues with the
            // next meta slot.
            default :
              matched = true;
              InputOutput.println("Cannot translate metafield " + metaSlot.getName());
          }
        }

        // Reached only when the name is null, because every switch branch sets matched.
        if (!matched)
          InputOutput.println("Cannot translate metafield " + metaSlot.getName());
      });
    });
    // Called once after all objects, so the visitor receives the whole configuration before
    // finishing.
    visitor.finish();
  }

  /**
   * Entries are never removed, so a classifier's attribute list is computed at most once for the
   * life of this object.
   */
  private final Map<org.eclipse.uml2.uml.Classifier, List<Property>> allAttributesCache = new HashMap<>();

  /**
   * Stores the list returned by getAllAttributes itself, so later calls return that same list.
   */
  public List<Property> cachedAllAttributes(final org.eclipse.uml2.uml.Classifier c) {
    final List<Property> cached = allAttributesCache.get(c);
    if (cached != null)
      return cached;
    final EList<Property> allAttributes = c.getAllAttributes();
    allAttributesCache.put(c, allAttributes);
    return allAttributes;
  }

  /**
   * Returns the first child whose name equals the given one, or null when no child matches.
   */
  public Translator.MetaECTreeItem get(final Translator.MetaECTreeItem item, final String name) {
    return IterableExtensions.findFirst(item.getChildren(), child -> Objects.equal(child.getName(), name));
  }

  /**
   * Non-leaf items give an error string. Leaves named "cs", "signalEventId" or "portId" keep their
   * raw text. Types beginning with int, unsigned int, char or unsigned char, or ending in "_t",
   * are parsed as int, so "uint8_t" with text "7" gives 7. Types beginning with bool give true
   * only for the text "true". Any other type gives an error string rather than an exception.
   */
  public Object translateValue(final EMIConfiguration configuration,
      final Translator.MetaECTreeItem item) {
    Object value = null;
    if (item.isLeaf()) { 
      if (Objects.equal(item.getName(), "cs")
          || Objects.equal(item.getName(), "signalEventId")
          || Objects.equal(item.getName(), "portId")) {
          value = item.computeValue(configuration);
      } else {
        if (item.getType().startsWith("int") || item.getType().startsWith("unsigned int")
            || item.getType().startsWith("char") || item.getType().startsWith("unsigned char")
            || item.getType().endsWith("_t"))
            value = Integer.parseInt(item.computeValue(configuration));
        else { 
            if (item.getType().startsWith("bool")) {
                value = Objects.equal(item.computeValue(configuration), "true");
            } else
              value = "error: cannot translate value of type "
                  + item.getType() + " for ConfigurationVisitor";
          }
        }
    } else
      value = "error: expected a primitive value, or an object, not a "
          + item.getType() + ".";
    return value;
  }

  /**
   * Changes to the fireable transitions produce no visitor calls.
   */
  @Override
  public void fireablesChanged(final List<EMIFireableTransitionComposite> fireableTransitions) {
  }

  /**
   * A fired transition produces no visitor call.
   */
  @Override
  public void firedChanged(final EMIFireableTransitionComposite firedTransition) {
  }

}
