/*
 * Converts one child of a non-leaf slot by calling the model's translateValue with the
 * configuration given at construction.
 */
package plug.language.emi.configuration.emf;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.server.translator.Translator.MetaECTreeItem;

import org.eclipse.xtext.xbase.lib.Functions;

// class consumed by slotConsumer.accept()
class SlotValueMapper implements Functions.Function1<MetaECTreeItem,
  Object>
{

  final SlotConsumer slotConsumer;
  private final EMIConfiguration configuration;

  SlotValueMapper(SlotConsumer slotConsumer, EMIConfiguration configuration) {
    super();
    this.slotConsumer = slotConsumer;
    this.configuration = configuration;
  }

  /**
   * A child that is itself a non-leaf gives the error string from translateValue, not a nested
   * list.
   */
  public Object apply(final MetaECTreeItem it) {
      return slotConsumer.metaSlotConsumer
        .objectConsumer.model.translateValue(configuration, it);
  }
}
