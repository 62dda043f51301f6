/*
 * Predicate that selects a classifier property whose name equals the name of the slot item given
 * at construction.
 */
package plug.language.emi.configuration.emf;

import com.google.common.base.Objects;

import emi.analysis.server.translator.Translator.MetaECTreeItem;

import org.eclipse.uml2.uml.Property;
import org.eclipse.xtext.xbase.lib.Functions;

// class consumed by slotConsumer.accept()
class SlotPredicate implements Functions.Function1<Property, Boolean> {

  final SlotConsumer slotConsumer;
  private final MetaECTreeItem slot;

  SlotPredicate(SlotConsumer slotConsumer, MetaECTreeItem slot) {
    super();
    this.slotConsumer = slotConsumer;
    this.slot = slot;
  }

  /**
   * Uses Objects.equal, so null names on both sides count as a match.
   */
  public Boolean apply(final Property it) {
      return Objects.equal(it.getName(), slot.getName());
  }
}
