/*
 * Runs Main through StandIn.main, which captures both output streams, and checks the printed text.
 * The tests cover help and version, option errors, exploration and deadlock figures, and exported
 * graph files. They also cover configuration files in remote and standalone modes, and the
 * messages for an unknown mode, a host name, missing standalone settings and a refused connection.
 * Each model is served on a fresh port in this process.
 */
package plug.language.emi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static plug.language.emi.StandIn.levelCrossing;
import static plug.language.emi.StandIn.main;
import static plug.language.emi.StandIn.serve;

import emi.analysis.exception.EMIRuntimeException;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	/**
	 * The figures expected for the unchanged model; runs with different options must all reach
	 * them.
	 */
	private static final String SAMPLE_FIGURES = "Exploration result : 92 configurations and 220 transitions";

	@TempDir
	Path dir;

	private String configuration(String lines) throws Exception {
		Path file = dir.resolve("config.emi");
		Files.writeString(file, lines);
		return file.toString();
	}

	@Test
	void helpVersionAndOptionErrors() throws Exception {
		String help = main("-h");
		int last = -1;
		// Each option must appear in the help as " -x (" at a larger index than the option before
		// it, so this checks both presence and order; a missing option gives -1 and fails.
		for (String option : List.of("-h", "-v", "-a", "-p", "-u", "-e", "-t", "-c", "-m", "-d", "-s", "-x", "-f", "-D",
				"-E", "-P", "-V", "-B", "-C")) {
			int index = help.indexOf(" " + option + " (");
			assertTrue(index > last, option);
			last = index;
		}
		assertTrue(main("-v").contains("Version 0.0.5"));
		String buchi = main("-B");
		// -B without -C must print the usage with the missing-option message instead of running.
		assertTrue(buchi.contains("Usage:") && buchi.contains("requires the option(s) [-C]"));
		assertTrue(main("-V", "missing.txt").contains("The file \"missing.txt\" is invalid."));
	}

	@Test
	void exploresCountsDeadlocksAndExportsTheGraph() throws Exception {
		String out = main("-p", "" + serve(levelCrossing()), "-E", "-D", "-x");
		try {
			assertTrue(out.contains(SAMPLE_FIGURES), out);
			assertTrue(out.contains("Detection result: 1 deadlocks detected."), out);
			List<String> tgf = Files.readAllLines(Path.of("state_space.tgf"));
			// The TGF file lists the 92 nodes, then a # line, then one line per edge, so # sits at
			// index 92 and the file has 92 + 1 + 220 = 313 lines.
			assertEquals(92, tgf.indexOf("#"));
			assertEquals(92 + 1 + 220, tgf.size());
			// The second line of the Matrix Market file gives rows, columns and entries: 92 by 92
			// with 220 entries.
			assertEquals("92 92 220", Files.readAllLines(Path.of("state_space.mtx")).get(1));
			assertEquals(220, Files.readAllLines(Path.of("state_space.gv")).stream().filter(l -> l.contains("->")).count());
		} finally {
			for (String extension : List.of("tgf", "mtx", "gv")) {
				Files.deleteIfExists(Path.of("state_space." + extension));
			}
		}
	}

	@Test
	void figuresFollowTheModelAndEachDeadlockCounts() throws Exception {
		// Lowering the lap bound from 2 to 1 shrinks the space to 22 configurations and 39
		// transitions, which shows that the figures follow the model.
		String oneLap = main("-p", "" + serve(levelCrossing().replace("laps < 2", "laps < 1")), "-E", "-D");
		assertTrue(oneLap.contains("Exploration result : 22 configurations and 39 transitions"), oneLap);
		// without its loop, the observer's error state ends runs too
		String noLoop = main("-p", "" + serve(levelCrossing().replace("\"to\": \"Error\" }", "\"to\": \"Error\", \"guard\": \"false\" }")),
				"-E", "-D");
		assertTrue(noLoop.contains("Detection result: 2 deadlocks detected."), noLoop);
		// Without -D, no detection result is printed.
		assertFalse(main("-p", "" + serve(levelCrossing()), "-E").contains("Detection result"));
	}

	@Test
	void configurationFileInRemoteAndStandaloneModes() throws Exception {
		// without with_atom_side_effect_checking, the check is off
		String remote = configuration("mode=remote\naddress=127.0.0.1\nport=" + serve(levelCrossing()) + "\n");
		assertTrue(main("-C", remote, "-E").contains(SAMPLE_FIGURES));
		Files.writeString(dir.resolve("LevelCrossing.json"), levelCrossing());
		String standalone = configuration("mode=standalone\nport=" + serve(levelCrossing())
				+ "\nemi_model=LevelCrossing.json\n");
		String out = main("-C", standalone, "-E");
		// In standalone mode, the model path is resolved against the configuration file's
		// directory and printed as a real path.
		assertTrue(out.contains("emiModel=" + dir.resolve("LevelCrossing.json").toRealPath()), out);
		assertTrue(out.contains(SAMPLE_FIGURES), out);
	}

	@Test
	void loaderRejectsUnknownModeAndHostName() throws Exception {
		String foo = configuration("mode=foo\n");
		assertTrue(assertThrows(EMIRuntimeException.class, () -> main("-C", foo, "-E")).getMessage().contains("Unknown mode"));
		String host = configuration("mode=remote\naddress=somehost\nwith_atom_side_effect_checking=false\n");
		assertEquals("Invalid IP address", assertThrows(EMIRuntimeException.class, () -> main("-C", host, "-E")).getMessage());
	}

	@Test
	void standaloneModeOnTheCommandLine() throws Exception {
		String out = main("-s", "-e", dir.toString(), "-u", StandIn.MODEL.toString(), "-p", "" + serve(levelCrossing()), "-E");
		assertTrue(out.contains(SAMPLE_FIGURES), out);
		assertTrue(main("-s", "-e", dir.toString(), "-E").contains("The EMI model must be set in standalone mode"));
		// The last check runs only when EMI_HOME is unset in the environment.
		assumeTrue(System.getenv("EMI_HOME") == null);
		assertTrue(main("-s", "-u", StandIn.MODEL.toString(), "-E").contains("EMI home directory must be set in standalone mode"));
	}

	@Test
	void reportsAFailedConnection() throws Exception {
		int port;
		// Binding port 0 and then closing the socket leaves a port with no listener, so the
		// connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertTrue(main("-p", "" + port, "-E").contains("Connection to the model interpreter has failed"));
	}
}
