/*
 * Command-line entry point that parses options, builds an EMIRuntime and runs the requested
 * verifications. With -C the runtime comes from EMIPlugin's loader and the configuration file;
 * otherwise a client is built directly from the options in remote or standalone mode.
 * manageOptions must run first, since it fills defaults and validates the shared static options
 * that main then reads. Tasks run in a fixed order (exploration, property, property file, Büchi
 * automaton) before the runtime is closed.
 */
package plug.language.emi;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIModel;
import emi.analysis.standalone.client.EMISynchronousStandaloneClient;

import java.io.File;
import java.io.IOException;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.ParserProperties;

import plug.language.emi.analysis.EMIVerifier;
import plug.language.emi.runtime.EMIRuntime;

final public class Main {

	// options for the command-line managed by args4j
	private static EMIRuntimeOptions options;

	// width in characters for the help
	private static final int HELP_WIDTH = 150;

	// not instantiable
	private Main() {
	}

	// manage command-line options with args4j
	private static final boolean manageOptions(String... args) throws CmdLineException, IOException {
		// The options object is also the sorter, so help lists options in its own order.
		CmdLineParser parser = new CmdLineParser(options, ParserProperties.defaults().withOptionSorter(options));
		try {
			parser.parseArgument(args);

			if (options.help) {
				printHelp(parser);
			}

			if (options.version) {
				printVersion();
			}

			// Help and version only print; returning false makes main stop without building a
			// runtime, even if other options were given.
			if (options.help || options.version) {
				return false;
			}

			// With a configuration file only its existence is checked. Port defaults and the EMI
			// home, model and property-file checks apply only to runtimes built from options.
			if (options.configurationFile != null) {
				checkConfigurationFile(parser);
			} else {
				// 0 is the field's unset value; e.g. -s without -p gives port 12345, and no -s
				// gives 12346.
				if (options.port == 0) {
					if (options.standaloneMode) {
						options.port = EMIRuntimeOptions.DEFAULT_INTERPRETER_PORT;
					} else {
						options.port = EMIRuntimeOptions.DEFAULT_EMI_ANALYSIS_PORT;
					}
				}

				checkEMIHomeOption(parser);
				checkEMIModelOption(parser);
				checkFileOfProperties(parser);
			}

			return true;
		} catch (CmdLineException ex) {
			// Usage is printed before rethrowing so that main can report the message and exit.
			printHelp(parser);
			throw ex;
		}
	}

	private static final void checkEMIHomeOption(CmdLineParser parser) throws CmdLineException, IOException {
		if (options.standaloneMode && options.emiHome == null) {
			throw new CmdLineException(parser,
					"EMI home directory must be set in standalone mode (for atom evaluation)", new Error());
		}
		// The home is replaced by what EMIModel.checkEMIHome returns, also in remote mode whenever
		// one is set.
		if (options.emiHome != null) {
			options.emiHome = EMIModel.checkEMIHome(options.emiHome);
		}
	}

	private static final void checkEMIModelOption(CmdLineParser parser) throws CmdLineException, IOException {
		if (options.standaloneMode && options.emiModel == null) {
			throw new CmdLineException(parser,
					"The EMI model must be set in standalone mode (for atom evaluation or for translation)",
					new Error());
		}
		if (options.emiModel != null) {
			options.emiModel = EMIModel.checkEMIModel(options.emiModel);
		}
	}

	private static final void checkFileOfProperties(CmdLineParser parser) throws CmdLineException, IOException {
		if (options.fileToVerify != null) {
			File file = new File(options.fileToVerify);
			// A path that is missing or names a directory is rejected.
			if (!file.exists() || !file.isFile()) {
				throw new CmdLineException(parser, "The file \"" + options.fileToVerify + "\" is invalid.",
						new Error());
			}
		}
	}

	private static final void checkConfigurationFile(CmdLineParser parser) throws CmdLineException, IOException {
		if (options.configurationFile != null) {
			File file = new File(options.configurationFile);
			if (!file.exists() || !file.isFile()) {
				throw new CmdLineException(parser, "The file \"" + options.configurationFile + "\" is invalid.",
						new Error());
			}
		}
	}

	private static final void printHelp(CmdLineParser parser) {
		System.out.println("Usage:");
		// The width is set on the parser's properties just before printing, so help wraps at 150
		// characters.
		parser.getProperties().withUsageWidth(HELP_WIDTH);
		parser.printUsage(System.out);
	}

	private static final void printVersion() {
		System.out.println("Version 0.0.5 (under developement) !");
	}

	// core of the program
	public final static void main(String[] args) throws Exception {
		options = new EMIRuntimeOptions();

		boolean exit = false;

		try {
			// The finally block returns whenever exit is true, which covers both a help or version
			// request and a parse or validation error already printed to stderr.
			exit = !manageOptions(args);
		} catch (CmdLineException | IOException cmdLineException) {
			System.err.println(cmdLineException.getMessage());
			exit = true;
		} finally {
			if (exit) {
				return;
			}
		}

		EMIPlugin languagePlugin = null;
		EMIRuntime runtime = null;

		System.out.println("---- Plug Runtime EMI ----");

		if (options.configurationFile != null) {
			languagePlugin = new EMIPlugin();
			runtime = (EMIRuntime) languagePlugin.getLoader().getRuntime(options.configurationFile);
		} else {
			EMISynchronousClient client = null;
			try {
				if (options.standaloneMode) {
					client = new EMISynchronousStandaloneClient(options.address, options.port, options.emiModel,
							options.emiHome, options.target, options.compiler, options.makeTool, options.dwarfTool);
				} else {
					client = new EMISynchronousClient(options.address, options.port);
				}
			} catch (EMIException exception) {
				System.err.println("Connection to the model interpreter has failed");
				return;
			}

			runtime = new EMIRuntime(client, options.checkAtomSideEffect);
		}

		EMIVerifier verifier = new EMIVerifier(runtime);

		if (options.exploration || options.deadlock) {
			verifier.exploreStateSpace(options.deadlock, options.exportGraph);
		}
		// An empty property string is skipped rather than sent to the verifier.
		if (options.propertyToVerify != null && !"".contentEquals(options.propertyToVerify)) {
			verifier.verifyProperty(options.propertyToVerify, false);
		}
		if (options.fileToVerify != null) {
			verifier.verifyFile(options.fileToVerify, false);
		}
		// languagePlugin is created only in the -C branch, so this condition also keeps a null
		// plugin from reaching the verifier.
		if (options.checkWithBuchiAutomaton && options.configurationFile != null) {
			verifier.verifyViaBuchiAutomaton(languagePlugin, options.configurationFile, true);
		}

		runtime.close();

		System.out.println("Plug Runtime EMI exits");
	}

}
