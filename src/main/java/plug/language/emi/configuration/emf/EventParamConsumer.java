/*
 * Converts the parameter items of one event pool entry into entries of the parameter map supplied
 * by EventPoolConsumer, keyed by the signal attribute of the same name.
 */
package plug.language.emi.configuration.emf;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.server.translator.Translator.MetaECTreeItem;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

// class consumed by eventPoolConsumer.accept()
class EventParamConsumer implements Consumer<MetaECTreeItem> { 

  final EventPoolConsumer eventPoolConsumer; 

  /**
   * The map owned by the calling EventPoolConsumer, which passes it to the visitor once every
   * parameter has been added.
   */
  private final LinkedHashMap params;
  private final Signal signal;
  private final EMIConfiguration configuration;

  EventParamConsumer(EventPoolConsumer eventPoolConsumer, LinkedHashMap params, Signal signal,
      EMIConfiguration configuration) {
    super();
    this.eventPoolConsumer = eventPoolConsumer;
    this.params = params;
    this.signal = signal;
    this.configuration = configuration;
  }

  /**
   * The key is the first signal attribute whose name equals the parameter item's name, or null if
   * there is none; the value comes from translateValue on the model reached through the consumer
   * chain.
   */
  public void accept(final MetaECTreeItem eventParam) {
    final Functions.Function1<Property, Boolean> predicate = new EventParamPredicate(this, eventParam);
    params.put(
        IterableExtensions.findFirst(eventPoolConsumer.metaSlotConsumer.objectConsumer.model.cachedAllAttributes(signal), predicate),
        eventPoolConsumer.metaSlotConsumer.objectConsumer.model.translateValue(configuration, eventParam)); 
  }
}
