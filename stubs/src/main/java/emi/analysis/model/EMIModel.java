// Stand-in for the model interpreter's client library: checks of the interpreter's home and model paths.
package emi.analysis.model;

import java.io.File;
import java.io.IOException;

public final class EMIModel {

	private EMIModel() {
	}

	/**
	 * Returns the canonical path of an existing directory.
	 */
	public static String checkEMIHome(String path) throws IOException {
		File file = new File(path);
		if (!file.isDirectory()) {
			throw new IOException("EMI home \"" + path + "\" is not a directory");
		}
		return file.getCanonicalPath();
	}

	/**
	 * Returns the canonical path of an existing model file.
	 */
	public static String checkEMIModel(String path) throws IOException {
		File file = new File(path);
		if (!file.isFile()) {
			throw new IOException("EMI model \"" + path + "\" is not a file");
		}
		return file.getCanonicalPath();
	}
}
