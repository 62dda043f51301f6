/*
 * Reports one slot of an object to the visitor, paired with the classifier attribute of the same
 * name, with a value converted through the model's translateValue.
 */
package plug.language.emi.configuration.emf;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.server.translator.Translator.MetaECTreeItem;

import java.util.function.Consumer;

import org.eclipse.uml2.uml.Property;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.IteratorExtensions;

// class consumed by metaSlotConsumer.accept(), caseODMetafield
class SlotConsumer implements Consumer<MetaECTreeItem> { 

  final MetaSlotConsumer metaSlotConsumer;
  private final org.eclipse.uml2.uml.Class classifier;
  private final EMIConfiguration configuration;

  SlotConsumer(MetaSlotConsumer metaSlotConsumer, org.eclipse.uml2.uml.Class classifier,
                      EMIConfiguration configuration) {
    super();
    this.metaSlotConsumer = metaSlotConsumer;
    this.classifier = classifier;
    this.configuration = configuration;
  }

  public void accept(final MetaECTreeItem slot) {
    Functions.Function1<Property, Boolean> predicate = new SlotPredicate(this, slot);

    // The lookup uses the cached attribute list of the classifier; if no attribute has the slot's
    // name, property is null and is still passed to the visitor.
    Property property = 
            IterableExtensions.findFirst(metaSlotConsumer.objectConsumer.model.cachedAllAttributes(classifier), predicate);
                                    
    Object value = null;
    // A leaf slot gives a single converted value; otherwise each child is converted in order and
    // the results are collected into a list.
    if (slot.isLeaf())  
        value = metaSlotConsumer.objectConsumer.model.translateValue(configuration, slot);
    else { 
      Functions.Function1<MetaECTreeItem, Object> mapper = new SlotValueMapper(this, configuration);
      value = IteratorExtensions.toList(
            IteratorExtensions.map(slot.getChildren().iterator(), mapper));
      }
    // Called exactly once for each slot, whether its value is single or a list.
    metaSlotConsumer.objectConsumer.model.getVisitor().visitSlot(property, value);
  }
}
