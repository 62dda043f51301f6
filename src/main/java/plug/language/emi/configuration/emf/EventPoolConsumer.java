/*
 * Reports one event pool entry to the visitor: its signal event id is resolved to a Signal, its
 * parameters are collected, and the signal is sent with an ordered parameter map. The epParams
 * item may be null, and then the event is reported with an empty map.
 */
package plug.language.emi.configuration.emf;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.server.translator.Translator.MetaECTreeItem;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.SignalEvent;

// class consumed by metaSlotConsumer.accept()
class EventPoolConsumer implements Consumer<MetaECTreeItem> { 

  final MetaSlotConsumer metaSlotConsumer;
  private final EMIConfiguration configuration;
  private final MetaECTreeItem epParams;

  EventPoolConsumer(MetaSlotConsumer metaSlotConsumer, EMIConfiguration configuration, MetaECTreeItem epParams) {
    super();
    this.metaSlotConsumer = metaSlotConsumer;
    this.configuration = configuration;
    this.epParams = epParams;
  }

  /**
   * The signal event id is looked up in the configuration, resolved to a SignalEvent by the symbol
   * matcher, and its Signal is used for both the parameter lookup and the visitor call.
   */
  public void accept(final MetaECTreeItem eventOccurred) {
    final Signal signal = 
                        metaSlotConsumer.objectConsumer.model.getTranslator().getSymbolMatcher() 
                        .search(SignalEvent.class, 
                                metaSlotConsumer.objectConsumer.model.get(eventOccurred, "signalEventId").computeValue(configuration))
        .getSignal();
    final LinkedHashMap<Property, Object> params = new LinkedHashMap<Property, Object>(); 
    //describing EventPool parameters
    if (epParams != null) {
        // The entry under ep_params is located by this event entry's own name, so both trees must
        // use the same entry names.
        MetaECTreeItem union =
                            metaSlotConsumer.objectConsumer.model.get(
                              metaSlotConsumer.objectConsumer.model.get(
                                metaSlotConsumer.objectConsumer.model.get(
                                  epParams, "eventOccurred"),
                                eventOccurred.getName()),
                              "union");
        MetaECTreeItem p =
                    metaSlotConsumer.objectConsumer.model.get(
                      union, signal.getName()+"_params");
        if (p != null) {
          Consumer<MetaECTreeItem> paramConsumer = new EventParamConsumer(this, params, signal, configuration);
          p.getChildren().forEach(paramConsumer);
        }
    }
    // Reported even when no parameter item was found, so every live event reaches the visitor.
    metaSlotConsumer.objectConsumer.model.getVisitor().visitEventPoolEvent(signal, params);
  }
}
