/*
 * Presents EMI runtime configurations and transitions to the plug core as text. Each value is
 * first passed to the runtime's getTranslation, which returns a string. That string is then
 * deserialized by the matching JSON helper, and both helpers are created once in the constructor.
 */
package plug.language.emi;

import emi.analysis.json.DefaultTransitionJson;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import plug.core.IRuntimeView;
import plug.core.view.ConfigurationItem;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.runtime.EMIRuntime;
import plug.language.emi.translator.PlugConfigurationJson;

public class EMIRuntimeView implements IRuntimeView<PlugRuntimeConfiguration, EMIFireableTransitionComposite> {

	private EMIRuntime runtime;
	private DefaultTransitionJson transitionJson;
	private PlugConfigurationJson configurationJson;

	public EMIRuntimeView(EMIRuntime runtime) {
		this.runtime = runtime;
		this.transitionJson = new DefaultTransitionJson();
		this.configurationJson = new PlugConfigurationJson();
	}

	@Override
	public EMIRuntime getRuntime() {
		return this.runtime;
	}

	@Override
	public List<ConfigurationItem> getConfigurationItems(PlugRuntimeConfiguration value) {
		// The whole wrapped EMI configuration is translated at once, so the view always yields
		// exactly one item.
		String s = this.runtime.getTranslation(value.getEMIConfiguration());
		ConfigurationItem item = this.configurationJson.deserialize(s);
		return Collections.singletonList(item);
	}

	@Override
	public String getFireableTransitionDescription(EMIFireableTransitionComposite transition) {
		String s = this.runtime.getTranslation(transition);
		return this.transitionJson.deserialize(s);
	}

	@Override
	public String getActionDescription(Object action) {
		String s = null;
		// Any other action falls back to Objects.toString, which returns the text null for a null
		// action.
		if (action instanceof EMIFireableTransitionComposite) {
			s = getFireableTransitionDescription((EMIFireableTransitionComposite) action);
		} else {
			s = Objects.toString(action);
		}
		return s;
	}

}
