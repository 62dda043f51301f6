// Stand-in for the model-checking framework: builds a runtime from a model file.
package plug.core;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

public interface ILanguageLoader<R extends ITransitionRelation<?, ?>> {

	R getRuntime(URI modelURI, Map<String, Object> options);

	default R getRuntime(String path) {
		return getRuntime(new File(path).toURI(), Collections.emptyMap());
	}
}
