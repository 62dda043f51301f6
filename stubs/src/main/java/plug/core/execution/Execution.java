// Stand-in for the model-checking framework: one execution of a plug-in's runtime, loaded from a
// model file, run by a controller in its own thread.
package plug.core.execution;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;

import plug.core.ILanguagePlugin;
import plug.core.IStateSpaceManager;
import plug.core.ITransitionRelation;
import plug.events.Announcer;
import plug.events.PropertyEvent;
import plug.explorer.buchi.DefaultExecutionController;
import plug.statespace.SimpleStateSpaceManager;

public class Execution {

	public enum TransitionStorageType {
		PARENT, FULL
	}

	public enum CompletenessStatus {
		COMPLETE, INCOMPLETE
	}

	private final String name;
	private final Path modelPath;
	private final ILanguagePlugin<?> plugin;
	private final ControllerProviderFunction controllerProvider;
	private final TransitionStorageType transitionStorageType;
	private final Set<BiConsumer<Announcer, Object>> observers;

	private IStateSpaceManager<?, ?> stateSpaceManager;
	private DefaultExecutionController controller;
	private long loadingTime;
	private volatile long startTime;
	private volatile long endTime;
	private volatile CompletenessStatus status = CompletenessStatus.INCOMPLETE;
	private volatile PropertyEvent verdict;

	public Execution(String name, Path modelPath, ILanguagePlugin<?> plugin, ControllerProviderFunction controllerProvider,
			TransitionStorageType transitionStorageType, Set<BiConsumer<Announcer, Object>> observers) {
		this.name = name;
		this.modelPath = modelPath;
		this.plugin = plugin;
		this.controllerProvider = controllerProvider;
		this.transitionStorageType = transitionStorageType;
		this.observers = observers;
	}

	/**
	 * Loads the runtime through the plug-in's loader and makes the controller; each observer hears
	 * every event the controller announces.
	 */
	public void initialize() {
		long start = System.currentTimeMillis();
		ITransitionRelation<?, ?> runtime = plugin.getLoader().getRuntime(modelPath.toUri(), Collections.emptyMap());
		loadingTime = System.currentTimeMillis() - start;
		stateSpaceManager = new SimpleStateSpaceManager<>();
		if (transitionStorageType == TransitionStorageType.FULL) {
			stateSpaceManager.fullTransitionStorage();
		}
		controller = controllerProvider.apply(runtime, stateSpaceManager);
		controller.getAnnouncer().when(PropertyEvent.class, (announcer, event) -> verdict = event);
		observers.forEach(observer -> controller.getAnnouncer().when(Object.class, observer));
	}

	/**
	 * Starts the controller in a new thread; the status is complete once it ends normally.
	 */
	public Thread run() {
		startTime = System.currentTimeMillis();
		Thread thread = new Thread(() -> {
			try {
				controller.execute();
				status = CompletenessStatus.COMPLETE;
			} finally {
				endTime = System.currentTimeMillis();
			}
		});
		thread.start();
		return thread;
	}

	public String getName() {
		return name;
	}

	public long getLoadingTime() {
		return loadingTime;
	}

	public long getElapsedTime() {
		return (endTime == 0 ? System.currentTimeMillis() : endTime) - startTime;
	}

	public long configurationCount() {
		return stateSpaceManager.size();
	}

	public long transitionCount() {
		return stateSpaceManager.transitionCount();
	}

	public CompletenessStatus resultStatus() {
		return status;
	}

	public String verificationStatus() {
		return verdict == null ? "No property verified" : "Property is " + (verdict.isVerified() ? "verified" : "violated");
	}
}
