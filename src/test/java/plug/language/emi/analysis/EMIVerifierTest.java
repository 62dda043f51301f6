/*
 * Checks the LTL verdicts of EMIVerifier and the atom evaluator against models served in this
 * process. The properties are given with -P or in a file with -V. Atoms read the target of a
 * transition between @ signs. The side-effect check is switched on by -f, and the observer
 * automaton is run by -B. A set of temporal formulas is checked on a small counter with both
 * values of verifyProperty's flag.
 */
package plug.language.emi.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plug.language.emi.StandIn.levelCrossing;
import static plug.language.emi.StandIn.main;
import static plug.language.emi.StandIn.serve;

import emi.analysis.exception.EMIRuntimeException;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plug.language.emi.StandIn;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.runtime.EMIRuntime;

class EMIVerifierTest {

	/**
	 * Violated on the plain model, where the Near to In transition has no guard; the SAFE guard
	 * turns the verdict to verified.
	 */
	private static final String GATE_CLOSED_WHEN_IN = "[] (\"train.cs == 'In'\" -> \"gate.cs == 'Down'\")";
	/** The train goes in only once the gate is down and nothing is pending that could open it. */
	private static final String SAFE = "{ \"from\": \"Near\", \"to\": \"In\","
			+ " \"guard\": \"gate.cs == 'Down' && empty(gate.ep) && empty(controller.ep)\" }";

	/** A counter from 0 to 3, which then deadlocks. */
	private static final String COUNTER = "{ \"poolSize\": 1, \"signals\": {}, \"objects\": { \"c\": \"Counter\" }, \"classes\": { \"Counter\": {"
			+ " \"attributes\": { \"x\": 0 }, \"states\": [\"Counting\"], \"accepting\": [], \"transitions\": ["
			+ " { \"from\": \"Counting\", \"to\": \"Counting\", \"guard\": \"x < 3\", \"effect\": \"x = x + 1\" } ] } } }";

	@TempDir
	Path dir;

	/**
	 * Prefixes the arguments with -p and a freshly served port, so every call explores a new
	 * server for the given model.
	 */
	private static String verify(String model, String... args) throws Exception {
		String[] all = new String[args.length + 2];
		all[0] = "-p";
		all[1] = "" + serve(model);
		System.arraycopy(args, 0, all, 2, args.length);
		return main(all);
	}

	@Test
	void propertyVerdictsComeFromTheModel() throws Exception {
		String verified = verify(levelCrossing(), "-P", "[] \"train.laps <= 2\"");
		// The output names the Büchi automaton of the negated property.
		assertTrue(verified.contains("Büchi automaton of ![] \"train.laps <= 2\""), verified);
		assertTrue(verified.contains("Property is verified"), verified);
		assertTrue(verify(levelCrossing(), "-P", GATE_CLOSED_WHEN_IN).contains("Property is violated"));
		String safe = levelCrossing().replace("{ \"from\": \"Near\", \"to\": \"In\" }", SAFE);
		assertTrue(verify(safe, "-P", GATE_CLOSED_WHEN_IN).contains("Property is verified"));
		// Allowing a third lap lets laps reach 3, which breaks the bound.
		assertTrue(verify(levelCrossing().replace("laps < 2", "laps < 3"), "-P", "[] \"train.laps <= 2\"")
				.contains("Property is violated"));
	}

	@Test
	void intermediateAtomsReadTheTarget() throws Exception {
		// With @train.laps@ read on the target, laps never decreases along a transition, so >=
		// holds everywhere while == fails on a transition that adds a lap.
		assertTrue(verify(levelCrossing(), "-P", "[] \"@train.laps@ >= train.laps\"").contains("Property is verified"));
		assertTrue(verify(levelCrossing(), "-P", "[] \"@train.laps@ == train.laps\"").contains("Property is violated"));

		// without a transition, as on a deadlock, the configuration is its own target
		EMIRuntime runtime = StandIn.runtime(COUNTER);
		EMIAtomicPropositionEvaluator evaluator = runtime.getAtomicPropositionEvaluator();
		evaluator.registerAtomicPropositions(new String[] { "@c.x@ == c.x" });
		PlugRuntimeConfiguration initial = runtime.initialConfigurations().iterator().next();
		EMIFireableTransitionComposite increment = runtime.fireableTransitionsFrom(initial).get(0);
		// Firing the increment from x = 0 gives a target with x = 1, so the atom compares 1 with 0
		// and is false.
		assertFalse(evaluator.getAtomicPropositionValuations(initial, increment, null, runtime.fireOneTransition(initial, increment))[0]);
		// Both sides then read x = 0 of the initial configuration.
		assertTrue(evaluator.getAtomicPropositionValuations(initial)[0]);
	}

	@Test
	void sideEffectOfAnAtomIsAnErrorWithCheck() throws Exception {
		// The atom holds an assignment, gate.up = false; with -f the run aborts with an exception,
		// and without -f the same property is verified.
		String assigning = "[] \"(gate.up = false) == false\"";
		EMIRuntimeException error = assertThrows(EMIRuntimeException.class, () -> verify(levelCrossing(), "-f", "-P", assigning));
		assertEquals("At least one atomic proposition has side effect.", error.getMessage());
		assertTrue(verify(levelCrossing(), "-P", assigning).contains("Property is verified"));
	}

	@Test
	void fileOfPropertiesCountsVerdicts() throws Exception {
		Path file = dir.resolve("properties.txt");
		// The blank line is not counted, so three properties are checked; only the laps bound
		// holds, which gives 1/3.
		Files.writeString(file, "[] \"train.laps <= 2\"\n\n" + GATE_CLOSED_WHEN_IN + "\n<> \"train.laps == 2\"\n");
		String out = verify(levelCrossing(), "-V", file.toString());
		assertTrue(out.contains("Verification result : 1/3 properties verified"), out);
	}

	@Test
	void observerAutomatonThroughExecution() throws Exception {
		Path configuration = dir.resolve("config.emi");
		Files.writeString(configuration, "mode=remote\nport=" + serve(levelCrossing()) + "\nwith_atom_side_effect_checking=false\n");
		String out = main("-B", "-C", configuration.toString());
		assertTrue(out.contains("\"Buchï Automaton in EMI\" Analysis COMPLETE"), out);
		assertTrue(out.contains("Property is violated"), out);
		String safe = levelCrossing().replace("{ \"from\": \"Near\", \"to\": \"In\" }", SAFE);
		Files.writeString(configuration, "mode=remote\nport=" + serve(safe) + "\nwith_atom_side_effect_checking=false\n");
		// Rewriting the file with a new port that serves the guarded model flips the verdict to
		// verified.
		assertTrue(main("-B", "-C", configuration.toString()).contains("Property is verified"));
	}

	/**
	 * Both searches give each verdict on the counter.
	 */
	@Test
	void translationRulesOnACounter() throws Exception {
		EMIVerifier verifier = new EMIVerifier(StandIn.runtime(COUNTER));
		// The counter has one run, x = 0, 1, 2, 3, and then no transition; so X "c.x == 1" holds,
		// X X "c.x == 1" fails, and "c.x < 2" U "c.x == 3" fails at x = 2.
		Map<String, Boolean> verdicts = Map.ofEntries(
				Map.entry("\"c.x < 3\" U \"c.x == 3\"", true),
				Map.entry("\"c.x < 2\" U \"c.x == 3\"", false),
				Map.entry("X \"c.x == 1\"", true),
				Map.entry("X X \"c.x == 1\"", false),
				Map.entry("<> \"c.x == 3\"", true),
				Map.entry("<> \"c.x == 4\"", false),
				Map.entry("[] (\"c.x == 1\" -> X \"c.x == 2\")", true),
				Map.entry("[] \"c.x < 3\"", false),
				Map.entry("<> [] \"c.x == 3\"", true),
				Map.entry("<> [] \"c.x == 2\"", false),
				Map.entry("[] <> \"c.x == 2\"", false),
				Map.entry("!(true || false) || \"c.x == 0\" && !X \"c.x == 0\"", true));
		for (Map.Entry<String, Boolean> verdict : verdicts.entrySet()) {
			// Each formula is checked with both values of the second argument, and the two
			// verdicts must agree.
			assertEquals(verdict.getValue(), verifier.verifyProperty(verdict.getKey(), false), verdict.getKey());
			assertEquals(verdict.getValue(), verifier.verifyProperty(verdict.getKey(), true), verdict.getKey());
		}
	}
}
