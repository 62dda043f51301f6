/*
 * Handles one meta slot of an object, acting on its name. "cs" reports the current state and then
 * the first nbEvents event pool entries, "od" passes each slot to a SlotConsumer, and "ep" and
 * "ep_params" are accepted without action. Any other name is logged. The item field is the
 * enclosing object, which holds the ep and ep_params siblings read by the "cs" branch.
 */
package plug.language.emi.configuration.emf;

import com.google.common.base.Objects;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.server.translator.Translator.MetaECTreeItem;

import java.util.function.Consumer;

import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

// class consumed by objectConsumer.accept() 
class MetaSlotConsumer implements Consumer<MetaECTreeItem> { 

  final ObjectItemConsumer objectConsumer;
  private final EMIConfiguration configuration;
  private final MetaECTreeItem item;
  private final org.eclipse.uml2.uml.Class classifier;

  MetaSlotConsumer(ObjectItemConsumer objectConsumer, 
                              EMIConfiguration configuration, MetaECTreeItem item, 
                              final org.eclipse.uml2.uml.Class classifier) {
    super();
    this.objectConsumer = objectConsumer;
    this.configuration = configuration;
    this.item = item;
    this.classifier = classifier;
  }

  /**
   * The name tests run one after another, and each is skipped once an earlier one has set matched,
   * so at most one branch acts.
   */
  public void accept(final MetaECTreeItem metaSlot) { 
    final String name = metaSlot.getName();
    boolean matched = false;

    if (matched == false) {
      if (Objects.equal(name, "cs")) {
        matched = true;
        objectConsumer.model.getVisitor().visitCurrentState(metaSlot.computeValue(configuration));
        final MetaECTreeItem ep = objectConsumer.model.get(item, "ep"); 
        if (ep != null) {
          // The event count is read from the configuration as text, and text that is not an
          // integer throws.
          final int n = 
                Integer.parseInt(objectConsumer.model.get(ep, "nbEvents").computeValue(configuration));
          if (n > 0) {
            final MetaECTreeItem epParams =objectConsumer.model.get(item, "ep_params"); 
            Consumer<MetaECTreeItem> poolConsumer = 
                                new EventPoolConsumer(this, configuration, epParams);
            // take limits the walk to the first n eventOccurred children; entries after them are
            // not reported.
            IterableExtensions.take(objectConsumer.model.get(ep, "eventOccurred").getChildren(), n)
            .forEach(poolConsumer);
          }
        }
      }
    }

    // The event pool items are read through the "cs" branch, so their own meta slots only need to
    // be marked known.
    if (matched == false) 
        if (Objects.equal(name, "ep"))
             matched = true; 

    if (matched == false)
        if (Objects.equal(name, "ep_params"))
             matched = true; 

    if (matched == false) {
        if (Objects.equal(name, "od")) {
          matched = true;
          Consumer<MetaECTreeItem> slotConsumer = 
                                new SlotConsumer(this, classifier, configuration);
          metaSlot.getChildren().forEach(slotConsumer);
          }
    }

    // Unknown names, and a null name, are logged and then skipped.
    if (matched == false)
      InputOutput.println("Cannot translate metafield " + metaSlot.getName());
    }
}
