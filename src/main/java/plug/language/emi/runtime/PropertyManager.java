/*
 * Loads a properties file as UTF-8 once, at construction, and answers lookups by enum key with its
 * name lower-cased, so EMI_MODEL is looked up as emi_model and upper-case keys in the file are not
 * found.
 */
package plug.language.emi.runtime;

import emi.analysis.exception.EMIRuntimeException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the "key=value" lines of a configuration file.
 */
public class PropertyManager {

	private final Reader reader;
	private final Properties properties = new Properties();

	public PropertyManager(File file) {
		try {
			reader = new FileReader(file, StandardCharsets.UTF_8);
			properties.load(reader);
		} catch (IOException e) {
			// Any read failure becomes the unchecked EMIRuntimeException, with the file named in
			// its message.
			throw new EMIRuntimeException("Cannot read configuration file " + file + ": " + e.getMessage());
		}
	}

	/**
	 * Returns null when the file has no such key.
	 */
	public String getProperty(PropertyKind kind) {
		return properties.getProperty(kind.name().toLowerCase());
	}

	public void close() {
		try {
			reader.close();
		} catch (IOException e) {
			System.err.println("Closing the configuration file has failed");
		}
	}
}
