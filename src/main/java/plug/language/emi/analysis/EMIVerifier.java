package plug.language.emi.analysis;

import emi.analysis.model.EMIFireableTransitionComposite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import plug.core.ILanguagePlugin;
import plug.core.IStateSpaceManager;
import plug.core.RuntimeDescription;
import plug.core.execution.Execution;
import plug.events.FiredEvent;
import plug.events.PropertyEvent;
import plug.explorer.AbstractExplorer;
import plug.explorer.BFSExplorer;
import plug.explorer.buchi.DefaultExecutionController;
import plug.explorer.buchi.nested_dfs.BA_GaiserSchwoon_Iterative;
import plug.explorer.buchi.nested_dfs.BA_GaiserSchwoon_Recursive;
import plug.language.buchi.runtime.BuchiRuntime;
import plug.language.buchikripke.runtime.KripkeBuchiProductSemantics;
import plug.language.emi.EMIPlugin;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.runtime.EMIRuntime;
import plug.statespace.SimpleStateSpaceManager;
import plug.verifiers.deadlock.DeadlockVerifier;
import plug.verifiers.deadlock.FinalStateDetected;
import plug.visualisation.StateSpace2DOT;
import plug.visualisation.StateSpace2MTX;
import plug.visualisation.StateSpace2TGF;

import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.LTL.parser.Parser;
import properties.LTL.transformations.LTL2Buchi;
import properties.PropositionalLogic.PropositionalLogicModel.Declaration;
import properties.PropositionalLogic.PropositionalLogicModel.DeclarationBlock;
import properties.PropositionalLogic.PropositionalLogicModel.Expression;
import properties.PropositionalLogic.PropositionalLogicModel.ExpressionDeclaration;

/**
 * Generic verifier working on EMI runtime
 *
 */
public class EMIVerifier
{
	/**
	 * Period in ms to display state-space exploration progress
	 */
	private static final int DISPLAY_PROGRESS_PERIOD = 60000; //display period (60sec)
	
	/**
	 * Module used to translate the behavior in EMI language into an EMI runtime
	 */
	private ILanguagePlugin<EMIRuntime> module = new EMIPlugin();
	/**
	 * EMI runtime constructed from the model
	 */
	private EMIRuntime runtime;
	
	/**
	 * Constructor creating a verifier for 
	 * a behavior in EMI language
	 * 
	 * @param runtime  the EMI runtime of the behavior
	 */
	public EMIVerifier(EMIRuntime runtime) 
	{
	   // Explored directly by detectDeadlocks and exploreStateSpace; verifyProperty wraps it in a
	   // runtime description.
	   this.runtime = runtime;
	}
	
	/**
	 * Returns a Büchi automaton defined by a 
	 * declaration from a LTL property.
	 * 
	 * @param ltlFormula  a property in LTL
	 * @return  a Büchi automaton equivalent to the LTL formula
	 */
	public BuchiDeclaration getBuchiDeclaration(String ltlFormula) {
		
		DeclarationBlock propertiesBlock = Parser.parseBlock(ltlFormula);
        /* Only one declaration.*/
        Declaration prop = propertiesBlock.getDeclarations().iterator().next();
        // Only the first declaration of the parsed block is used. A Büchi declaration is returned
        // as is; anything else is cast to an expression declaration and converted.
        if(prop instanceof BuchiDeclaration){
            return (BuchiDeclaration) prop;
        }
		Expression property =  ((ExpressionDeclaration) prop).getExpression();
		// The converter writes its output to standard output in UTF-8.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
		LTL2Buchi convertor = new LTL2Buchi(writer);
		return convertor.convert(property);
	}
	
	/**
	 * Verifies whether a property expressed in LTL
	 * is satisfied by a behavior in EMI
	 * 
	 * @param ltl  LTL formula describing a property
	 * @param recursive  boolean (true=recursive algorithm, false=iterative algorithm)
	 * @return true if the property is satisfied
	 * @throws Exception 
	 */
	public boolean verifyProperty(String ltl, boolean recursive) throws Exception {
		
		//convert LTL expression to a Büchi automaton
		BuchiDeclaration buchiAutomaton = getBuchiDeclaration(ltl);
		BuchiRuntime buchiRuntime = new BuchiRuntime(buchiAutomaton);
		//Construct runtime of behavior
		RuntimeDescription kripke = new RuntimeDescription(module, ()-> runtime);
		//build the runtime for the product of Kripke and Büchi
		KripkeBuchiProductSemantics kbProductSemantics = new KripkeBuchiProductSemantics(kripke, buchiRuntime);

		//choose verifier type
		DefaultExecutionController verifier = null;
		if(recursive) {
			//recursive depth-first-search algorithm for emptiness check using Gaiser-Schwoon algorithm
			verifier = new BA_GaiserSchwoon_Recursive(kbProductSemantics);
		}
		else {
			//iterative depth-first-search algorithm for emptiness check using Gaiser-Schwoon algorithm
			IStateSpaceManager<PlugRuntimeConfiguration, EMIFireableTransitionComposite> stateSpaceManager = new SimpleStateSpaceManager();
			// Only the iterative algorithm takes a state-space manager. Each call builds a fresh
			// one, so nothing is shared between properties.
			verifier = new BA_GaiserSchwoon_Iterative(kbProductSemantics, stateSpaceManager);
		}
			
			
		// Starts true, so a run that raises no property event counts as verified.
		AtomicBoolean result = new AtomicBoolean(true);
		//add result when a property event occurs
		verifier.getAnnouncer().when(PropertyEvent.class, (a,event)-> { result.compareAndSet(!event.isVerified(), false);});

		System.out.println("Launch verification of property: \""+ltl+"\"");
		
		long timeStart = System.currentTimeMillis();
		verifier.execute();
		long timeEnd = System.currentTimeMillis();
		
		System.out.println("Property is "+ (result.get() ? "verified" : "violated"));
		System.out.println("Duration = "+ (timeEnd-timeStart) +"ms\n"); //display results and exploration duration

		return result.get(); //returns verification result
	}
	
	/**
	 * Verifies all properties in a file expressed in LTL 
	 * that are satisfied by a behavior in EMI.
	 * 
	 * @param filename  the filename
	 * @param recursive  boolean (true=recursive algorithm, false=iterative algorithm)
	 */
	public void verifyFile(String filename, boolean recursive) throws Exception {

		/*Reading in a file*/
		File file = new File(filename);
		InputStreamReader streamReader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		BufferedReader reader = new BufferedReader(streamReader);
		String readLine = null;
		int nbProperties = 0, nbPropertiesVerified = 0;
		
		
		try 
		{
			/*While the text contains several lines*/
			while ((readLine = reader.readLine()) != null)
			{
				/* Avoid verifying an empty line*/
				if(!"".contentEquals(readLine))
				{
					/* Increment the number of properties found*/
					nbProperties++;
					/* If the verification returns true, we increment the number of properties verified*/
					if(verifyProperty(readLine, recursive))
						nbPropertiesVerified++;
					
				}
			}
		}
		catch (Exception e) 
		{
			// Any failure stops the whole file. The reader is still closed, but the summary line
			// is not printed.
			throw e;
		}
		finally
		{
			reader.close();
		}
		
		/* Displays the number of verified properties*/
		System.out.println("Verification result : " + nbPropertiesVerified+"/"+nbProperties +" properties verified\n");
	}
	
	/**
	 * Verifies whether properties encoded as UML observer automata
	 * are satisfied by a behavior in EMI
	 * 
	 * @param languagePlugin  the EMI plugin
	 * @param filename   the name of the model file
	 * @param showProgress  flag displaying verification progress
	 */
	public void verifyViaBuchiAutomaton(EMIPlugin languagePlugin, String filename, boolean showProgress) {
		
		File file = new File(filename);
		Path modelPath = file.toPath();
		// If the file does not exist, prints an error and runs no verification.
		if(modelPath == null || !file.exists()) {
			System.err.println("Model path is incorrect or does not exist");
		}
		else {
			//Construct the execution for the Büchi product
			Execution.TransitionStorageType transitionStorageType = Execution.TransitionStorageType.PARENT;
			// PARENT transition storage, with BA_GaiserSchwoon_Iterative as the explorer factory
			// and no extra observers.
			Execution execution = new Execution("Buchï Automaton in EMI", modelPath, languagePlugin, BA_GaiserSchwoon_Iterative::new, transitionStorageType, Collections.emptySet());
			
			System.out.println("Launch verification of properties encoded as UML observer automata");
			
			execution.initialize();
			
			//Execute current behavior analysis in a separated thread
			Thread runnerThread =  execution.run();
		
			boolean stopped = false;
			if(showProgress) {
				// Polls every 500 ms until the runner thread ends; an interrupt only cuts one
				// sleep short and polling goes on.
				while(runnerThread.isAlive()) {
					try {
						long confs = execution.configurationCount();
						// Dividing by at least one second avoids a division by zero in the first
						// second; 1500 configurations after 800 ms report 1500 confs/sec. The \r
						// keeps overwriting the same console line.
						System.out.print(confs + " configurations [" + confs/Math.max(execution.getElapsedTime()/1000,1) + " confs/sec]\r");
						Thread.sleep(500);
					}
					catch(InterruptedException e) {
					}
				}
			}
			try {
				// Needed when showProgress is false, so that the results below are printed only
				// after the analysis has finished.
				runnerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println(
					"Model loaded in " + execution.getLoadingTime() + " ms\n" +
					 "\""+execution.getName()+"\"" + " "
					+ "Analysis " 
					+(stopped ? 
					Execution.CompletenessStatus.INCOMPLETE : execution.resultStatus()) + " " 
					+execution.configurationCount()+" states "
					+execution.transitionCount()+" transitions in "
					+execution.getElapsedTime()+" ms"+"\n"+
					execution.verificationStatus()
				);
		}
	}

	/**
	 * Detects (and displays) deadlocks in a behavior in EMI
	 */
	public void detectDeadlocks() {
		
		//state space stored in memory
		IStateSpaceManager<PlugRuntimeConfiguration, EMIFireableTransitionComposite> stateSpaceManager = new SimpleStateSpaceManager();
		//state-space explorer
		AbstractExplorer<PlugRuntimeConfiguration, EMIFireableTransitionComposite> explorer = new BFSExplorer(runtime, stateSpaceManager);
		
		//display process in command line
		long startTime = System.currentTimeMillis();
		AtomicInteger counterTime = new AtomicInteger(0);
		// Called on every fired transition; the period check limits output to about once a minute.
		explorer.getAnnouncer().when(FiredEvent.class, (ann,ev)-> {
			displayStateSpaceExplorationProgress(stateSpaceManager, startTime, counterTime, DISPLAY_PROGRESS_PERIOD);
		});
		
		//add deadlock verifier
		DeadlockVerifier deadlockVerifier = new DeadlockVerifier(explorer.getAnnouncer());
		
		//build deadlock-free property
		AtomicBoolean deadLockFree = new AtomicBoolean(true);
		AtomicInteger nbDeadlocks = new AtomicInteger(0);
		// Each final state reached counts as one deadlock.
		deadlockVerifier.announcer.when(FinalStateDetected.class, (ann, ev)->{
			deadLockFree.set(false);
			nbDeadlocks.incrementAndGet();
		});
		
		System.out.println("Launch deadlock detection.");
		
		long timeStart = System.currentTimeMillis();
		explorer.execute(); //run exploration
		long timeEnd = System.currentTimeMillis();
		
		System.out.println("Detection result: "+nbDeadlocks.get()+" deadlocks detected"); //display results
		System.out.println("Duration = "+ (timeEnd-timeStart) +"ms\n"); //display exploration duration
	}

	/**
	 * Explore state-space in a behavior in EMI and export its graph for 
	 * visualization under TGF, MTX and DOT formats.
	 * Also display state-space statistics, deadlocks if necessary.
	 * 
	 * @param deadlockDetection  flag to enable deadlock detection
	 * @param exportStateSpace  flag to enable state-space export for visualization
	 */
	public void exploreStateSpace(boolean deadlockDetection, boolean exportStateSpace) {
		
		//state space stored in memory
		IStateSpaceManager<PlugRuntimeConfiguration, EMIFireableTransitionComposite> stateSpaceManager = new SimpleStateSpaceManager();
		// Full storage is required for the transition count and for the graph export.
		stateSpaceManager.fullConfigurationStorage(); //settings to store configuration
		stateSpaceManager.fullTransitionStorage(); //settings to store transitions
		//explorer
		AbstractExplorer<PlugRuntimeConfiguration, EMIFireableTransitionComposite> explorer = new BFSExplorer(runtime, stateSpaceManager);
		
		//display process in command line
		long startTime = System.currentTimeMillis();
		AtomicInteger counterTime = new AtomicInteger(0);
		explorer.getAnnouncer().when(FiredEvent.class, (ann,ev)-> {
			displayStateSpaceExplorationProgress(stateSpaceManager, startTime, counterTime, DISPLAY_PROGRESS_PERIOD);
		});
		
		//deadlock verifier
		AtomicBoolean deadLockFree = new AtomicBoolean(true);
		AtomicInteger nbDeadlocks = new AtomicInteger(0);
		// The verifier is always attached, but deadlocks are counted only when deadlockDetection
		// is set.
		DeadlockVerifier deadlockVerifier = new DeadlockVerifier(explorer.getAnnouncer());
		if(deadlockDetection) {
			//build deadlock-free property
			deadlockVerifier.announcer.when(FinalStateDetected.class, (ann, ev)->{
				deadLockFree.set(false);
				nbDeadlocks.incrementAndGet();
			});
		}
		
		System.out.println("Launch state-space exploration");
		
		long timeStart = System.currentTimeMillis();
		explorer.execute(); //run exploration
		long timeEnd = System.currentTimeMillis();
		
		//display results
		System.out.println("Exploration result : "+stateSpaceManager.size()+" configurations and "+stateSpaceManager.transitionCount()+" transitions");
		System.out.println("Exploration duration = "+ (timeEnd-timeStart) +"ms");//display duration exploration
		// Requests a collection so the used-memory figure is closer to what the stored state space
		// retains; the value stays an estimate.
		System.gc();
		
		Runtime rt = Runtime.getRuntime();
		// Converts bytes to MiB by integer division, e.g. 1572864000 bytes gives 1500.
		long usedMB = (rt.totalMemory() - rt.freeMemory())/1024/1024;
		System.out.println("Exploration memory = "+usedMB+" MB");
		
		if(deadlockDetection) {
			//display deadlock results
			System.out.println("Detection result: "+nbDeadlocks.get()+" deadlocks detected.");
		}
		if(exportStateSpace) {
			//export state space
			exportStateSpaceGraph("state_space", stateSpaceManager);
		}
	}
	
	/**
	 * Print statespace file in three files according to different formats TGF, MTX and DOT
	 * @param name the filename (without extension)
	 * @param stateSpaceManager the statespaceManager to print in files
	 */
	public void exportStateSpaceGraph(String name, IStateSpaceManager<PlugRuntimeConfiguration, EMIFireableTransitionComposite> stateSpaceManager)
	{
		System.out.println("Print files used for state-space visualization");
		// Files are written relative to the working directory as name.tgf, name.mtx and name.gv
		// (DOT).
		StateSpace2TGF.toTGF(stateSpaceManager.getGraphView(), true ,name+".tgf");
		StateSpace2MTX.toMTX(stateSpaceManager.getGraphView(), name+".mtx");
		StateSpace2DOT.toDOT(stateSpaceManager.getGraphView(), true ,name+".gv");
	}

	/**
	 * Display exploration progress by outputting in output the time and number of explored configurations
	 * @param stateSpaceManager
	 * @param startTime
	 * @param counterTime
	 * @param period
	 */
	public void displayStateSpaceExplorationProgress(IStateSpaceManager<PlugRuntimeConfiguration, EMIFireableTransitionComposite> stateSpaceManager, long startTime, AtomicInteger counterTime, long period)
	{
		// Prints once per period boundary. With period 60000, counter 0 prints on the first fired
		// transition, counter 1 after 60 s, and so on. The printed t is counter*period, not the
		// real elapsed time. Each call prints at most one line, so after a long gap later calls
		// catch up one period at a time.
		if(System.currentTimeMillis() - startTime > period*counterTime.get()) {
			int counter = counterTime.get();
			Runtime rt = Runtime.getRuntime();
			long usedMB = (rt.totalMemory() - rt.freeMemory())/1024/1024;
			System.out.println("[t="+(counter*period)+"ms]["+usedMB+"MB] nb configurations: " + stateSpaceManager.size()+"\tnb transitions:"+stateSpaceManager.transitionCount());
			counterTime.incrementAndGet();
		}
	}
}
