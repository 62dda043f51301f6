// Stand-in for the model-checking framework: one line of a configuration's tree view.
package plug.core.view;

import java.util.List;

public class ConfigurationItem {

	private final String name;
	private final List<ConfigurationItem> children;

	public ConfigurationItem(String name, List<ConfigurationItem> children) {
		this.name = name;
		this.children = children;
	}

	public String getName() {
		return name;
	}

	public List<ConfigurationItem> getChildren() {
		return children;
	}
}
