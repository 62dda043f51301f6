package plug.language.emi.model;

import emi.analysis.model.EMIConfiguration;

/**
 * A configuration of the EMI runtime, equal to another when their EMI configurations are equal,
 * so the state space merges them.
 */
public class PlugRuntimeConfiguration {

	private final EMIConfiguration configuration;

	public PlugRuntimeConfiguration(EMIConfiguration configuration) {
		this.configuration = configuration;
	}

	public EMIConfiguration getEMIConfiguration() {
		return configuration;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PlugRuntimeConfiguration
				&& configuration.equals(((PlugRuntimeConfiguration) other).configuration);
	}

	@Override
	public int hashCode() {
		return configuration.hashCode();
	}

	@Override
	public String toString() {
		return configuration.toString();
	}
}
