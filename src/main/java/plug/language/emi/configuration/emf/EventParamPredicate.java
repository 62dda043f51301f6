/*
 * Predicate that selects a UML property whose name equals the name of the given parameter item.
 */
package plug.language.emi.configuration.emf;

import com.google.common.base.Objects;

import emi.analysis.server.translator.Translator.MetaECTreeItem;

import org.eclipse.uml2.uml.Property;
import org.eclipse.xtext.xbase.lib.Functions;

// class consumed by eventParamConsumer.accept()
class EventParamPredicate implements Functions.Function1<Property, Boolean> {

  final EventParamConsumer eventParamConsumer;
  private final MetaECTreeItem eventParam;

  EventParamPredicate(EventParamConsumer eventParamConsumer, MetaECTreeItem eventParam) {
    super();
    this.eventParamConsumer = eventParamConsumer;
    this.eventParam = eventParam;
  }

  /**
   * Objects.equal treats two null names as equal, so an unnamed property matches an unnamed item.
   */
  public Boolean apply(final Property it) {
    return Objects
        .equal(it.getName(), 
               this.eventParam.getName());
  }
}
