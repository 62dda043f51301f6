package plug.language.emi.translator;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import plug.core.view.ConfigurationItem;

/**
 * Turns the JSON translation of a configuration into a tree of configuration items.
 */
public class PlugConfigurationJson {

	public ConfigurationItem deserialize(String json) {
		return item("configuration", JsonParser.parseString(json));
	}

	/**
	 * One child per member of an object or element of an array; a leaf shows its name and value,
	 * e.g. "laps = 2".
	 */
	private ConfigurationItem item(String name, JsonElement element) {
		List<ConfigurationItem> children = new ArrayList<>();
		if (element.isJsonObject()) {
			element.getAsJsonObject().entrySet().forEach(member -> children.add(item(member.getKey(), member.getValue())));
		} else if (element.isJsonArray()) {
			for (int i = 0; i < element.getAsJsonArray().size(); i++) {
				children.add(item("[" + i + "]", element.getAsJsonArray().get(i)));
			}
		} else {
			return new ConfigurationItem(name + " = " + element.getAsString(), children);
		}
		return new ConfigurationItem(name, children);
	}
}
