/*
 * Predicate that selects a meta tree item whose name equals the name given at construction.
 */
package plug.language.emi.configuration.emf;

import com.google.common.base.Objects;

import emi.analysis.server.translator.Translator.MetaECTreeItem;

import org.eclipse.xtext.xbase.lib.Functions;

// matches tree items by name
class NameMatcher implements Functions.Function1<
    MetaECTreeItem, Boolean> { 

  final Configuration2Model model;
  private final String name;

  NameMatcher(Configuration2Model model, String name) {
    super();
    this.model = model;
    this.name = name;
  }

  /**
   * Compared with Objects.equal, so a null name matches only items without a name.
   */
  public Boolean apply(final MetaECTreeItem it) {
    return Objects.equal(it.getName(), this.name);
  }
}
