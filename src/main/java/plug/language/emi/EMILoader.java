/*
 * Builds and caches an EMIRuntime for a configuration file given by URI. getRuntime hashes the
 * file with SHA-256 and returns the cached runtime while the hash is unchanged and a client is
 * attached. Otherwise it closes the old runtime, reads the file's properties through a
 * PropertyManager and, by the mode property, calls one of two init methods. Each init method
 * resolves address, port and flags, then stores the new client and runtime in the fields that
 * getRuntime returns. The three fields carry state from one call to the next on the same loader.
 */
package plug.language.emi;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.common.net.InetAddresses;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.exception.EMIRuntimeException;
import emi.analysis.standalone.client.EMISynchronousStandaloneClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import plug.core.ILanguageLoader;
import plug.language.emi.runtime.EMIRuntime;
import plug.language.emi.runtime.PropertyKind;
import plug.language.emi.runtime.PropertyManager;

/**
 * Creates a dedicated runtime with accessor to EMI-analysis from URI pointing
 * to a EMI UML model.
 */
public class EMILoader implements ILanguageLoader<EMIRuntime> {

	/**
	 * SHA-256 hex digest of the file behind the current runtime; null before the first successful
	 * load or when hashing failed.
	 */
	private String lastChecksum;
	private EMISynchronousClient client = null;
	private EMIRuntime runtime = null;

	public EMILoader() {
		this.lastChecksum = null;
	}

	@Override
	public EMIRuntime getRuntime(URI modelURI, Map<String, Object> options) {
		System.out.println("Get runtime");

		File file = new File(modelURI);
		String checksum = getChecksum(file);

		// A null checksum from a failed hash never equals the stored one, so an unreadable file
		// always leads to a fresh load.
		if (this.runtime != null && this.runtime.getClient() != null && lastChecksum != null
				&& lastChecksum.equals(checksum)) {
			System.out.println("Return same runtime");
			return this.runtime;
		}

		// The field is cleared before loading, so a failed load below leaves no stale runtime to
		// be returned or reused.
		if (this.runtime != null) {
			if (this.runtime.getClient() != null) {
				System.out.println("Close runtime");
				this.runtime.close();
			}
			this.runtime = null;
		}
		System.out.println("Load new runtime");

		PropertyManager propManager = new PropertyManager(file);

		String modelURIPath = modelURI.getPath();
		// Directory of the configuration file, against which standalone mode resolves a relative
		// model path; e.g. ../uml with /work/cfg/config.emi gives /work/uml.
		String configPath = new File(modelURIPath).getParent();

		try {
			String mode = propManager.getProperty(PropertyKind.MODE);

			switch (mode) {
			case "remote":
				initRuntimeInRemoteMode(propManager);
				break;
			case "standalone":
				initRuntimeInStandaloneMode(propManager, configPath);
				break;
			default:
				throw new EMIRuntimeException(
						"Unknown mode (only \"remote\" or \"standalone\" are available)");
			}

			// Stored only after an init method succeeded; after a failure the runtime stays null,
			// so the old value cannot cause a cached hit.
			lastChecksum = getChecksum(file);
		} catch (EMIException | IOException e) {
			System.err.println("Creation of runtime has failed in EMILoader");
			throw new EMIRuntimeException(e.getMessage());
		} finally {
			propManager.close();
		}

		return this.runtime;
	}

	private void initRuntimeInRemoteMode(PropertyManager propManager) throws EMIException {

		String address = propManager.getProperty(PropertyKind.ADDRESS);
		if (address == null) {
			address = EMIRuntimeOptions.DEFAULT_IP_ADDRESS;
		}
		String portString = propManager.getProperty(PropertyKind.PORT);
		int port = 0;
		if (portString == null) {
			port = EMIRuntimeOptions.DEFAULT_EMI_ANALYSIS_PORT;
		} else {
			port = Integer.parseInt(portString);
		}
		String atomSideEffectCheckingStr = propManager.getProperty(PropertyKind.WITH_ATOM_SIDE_EFFECT_CHECKING);
		// Only the exact text "true" enables the check; a missing property leaves it off.
		boolean atomSideEffectChecking = "true".equals(atomSideEffectCheckingStr);

		// Accepts the literal localhost or a numeric IPv4 or IPv6 address; any other host name
		// fails with EMIException, which getRuntime wraps.
		if ("localhost".contentEquals(address) || InetAddresses.isInetAddress(address)) {
			this.client = new EMISynchronousClient(address, port);
			this.runtime = new EMIRuntime(this.client, atomSideEffectChecking);
		} else {
			System.err.println("EMI: address=" + address + " is not an IP address");
			throw new EMIException("Invalid IP address");
		}
	}

	private void initRuntimeInStandaloneMode(PropertyManager propManager, String configPath)
			throws EMIException, IOException {
		String address = propManager.getProperty(PropertyKind.ADDRESS);
		if (address == null) {
			address = EMIRuntimeOptions.DEFAULT_IP_ADDRESS;
		}
		String portString = propManager.getProperty(PropertyKind.PORT);
		int port = 0;
		if (portString == null) {
			port = EMIRuntimeOptions.DEFAULT_INTERPRETER_PORT;
		} else {
			port = Integer.parseInt(portString);
		}

		String emiModelString = propManager.getProperty(PropertyKind.EMI_MODEL);
		Path emiModelPath = Paths.get(emiModelString);

		String emiModel = null;
		if (emiModelPath.isAbsolute()) {
			emiModel = emiModelString;
		} else {
			System.out.println("configPath=" + configPath);
			emiModel = Paths.get(configPath, emiModelString).toFile().getCanonicalPath();
		}
		System.out.println("emiModel=" + emiModel);

		String emiHome = propManager.getProperty(PropertyKind.EMI_HOME);
		String target = propManager.getProperty(PropertyKind.TARGET);
		String compiler = propManager.getProperty(PropertyKind.COMPILER);
		String makeTool = propManager.getProperty(PropertyKind.MAKE_TOOL);
		String dwarfTool = propManager.getProperty(PropertyKind.DWARF_TOOL);

		String withTranslationStr = propManager.getProperty(PropertyKind.WITH_TRANSLATION);
		// Translation and atom evaluation are on by default: only the text false or 0 turns each
		// off, so a missing property keeps it enabled.
		boolean withTranslation = !("false".equals(withTranslationStr) || "0".equals(withTranslationStr));
		String withAtomEvaluationStr = propManager.getProperty(PropertyKind.WITH_ATOM_EVALUATION);
		boolean withAtomEvaluation = !("false".equals(withAtomEvaluationStr) || "0".equals(withAtomEvaluationStr));
		String atomSideEffectCheckingStr = propManager.getProperty(PropertyKind.WITH_ATOM_SIDE_EFFECT_CHECKING);
		boolean atomSideEffectChecking = "true".equals(atomSideEffectCheckingStr);

		if ("localhost".contentEquals(address) || InetAddresses.isInetAddress(address)) {
			// The two flags pick one of four constructors; e.g. translation off with atom
			// evaluation unset takes the third branch, passing emiHome, target, compiler and
			// makeTool but no DWARF tool.
			if (withTranslation && withAtomEvaluation) {
				this.client = new EMISynchronousStandaloneClient(address, port, emiModel, emiHome, target, compiler,
						makeTool, dwarfTool);
			} else if (withTranslation) {
				this.client = new EMISynchronousStandaloneClient(address, port, emiModel, target, dwarfTool);
			} else if (withAtomEvaluation) {
				this.client = new EMISynchronousStandaloneClient(address, port, emiModel, emiHome, target, compiler,
						makeTool);
			} else {
				this.client = new EMISynchronousStandaloneClient(address, port);
			}
			this.runtime = new EMIRuntime(this.client, atomSideEffectChecking);
		} else {
			System.err.println("EMI: address=" + address + " is not an IP address");
			throw new EMIException("Invalid IP address");
		}
	}

	/**
	 * On an IOException this logs and returns null instead of throwing, which the cache check
	 * treats as a mismatch.
	 */
	private String getChecksum(File file) {
		String checksum = null;
		try {
			HashCode hc = Files.asByteSource(file).hash(Hashing.sha256());
			checksum = hc.toString();
		} catch (IOException e) {
			System.err.println("Checksum computation has failed");
		}
		return checksum;
	}

}
