/*
 * Handles one root item of the meta tree as one object: it resolves the UML class from the item
 * type, reports the object, and passes each child to a MetaSlotConsumer.
 */
package plug.language.emi.configuration.emf;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.server.translator.Translator.MetaECTreeItem;

import java.util.function.Consumer;

// class consumed by translator.getMetaECTreeRoot().getChildren().forEach
class ObjectItemConsumer implements Consumer<MetaECTreeItem> { 

  final Configuration2Model model;
  private final EMIConfiguration configuration;

  ObjectItemConsumer(Configuration2Model model, EMIConfiguration configuration) {
    super();
    this.model = model;
    this.configuration = configuration;
  }

  public void accept(MetaECTreeItem item) { 
      // A trailing "_store" is removed before the search, so the type "Sensor_store" resolves the
      // class named "Sensor".
      final org.eclipse.uml2.uml.Class classifier = model.getTranslator().getSymbolMatcher()
      .search(org.eclipse.uml2.uml.Class.class, item.getType().replaceFirst("_store$", ""));
      
      model.getVisitor().visitObject(item.getName(), classifier);
      Consumer<MetaECTreeItem> metaSlotConsumer = new MetaSlotConsumer(this, configuration, item, classifier);
      // The object is reported before its slots, so the visitor receives visitObject before any
      // slot of that object.
      item.getChildren().forEach(metaSlotConsumer);
    }
}
