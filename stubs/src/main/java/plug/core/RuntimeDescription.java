// Stand-in for the model-checking framework: a plug-in with a supplier of its runtime.
package plug.core;

import java.util.function.Supplier;

public class RuntimeDescription {

	public final ILanguagePlugin<?> plugin;
	private final Supplier<? extends ITransitionRelation<?, ?>> runtimeSupplier;

	public RuntimeDescription(ILanguagePlugin<?> plugin, Supplier<? extends ITransitionRelation<?, ?>> runtimeSupplier) {
		this.plugin = plugin;
		this.runtimeSupplier = runtimeSupplier;
	}

	public ITransitionRelation<?, ?> getRuntime() {
		return runtimeSupplier.get();
	}
}
