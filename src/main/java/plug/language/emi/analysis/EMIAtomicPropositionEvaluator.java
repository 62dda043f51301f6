package plug.language.emi.analysis;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.exception.EMIRuntimeException;
import emi.analysis.model.EMIAtom;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.util.ArrayList;
import java.util.List;

import plug.core.IAtomicPropositionsEvaluator;
import plug.language.emi.model.PlugRuntimeConfiguration;

/**
 * Evaluator of atomic propositions expressed in a model written in EMI language
 */
public class EMIAtomicPropositionEvaluator implements IAtomicPropositionsEvaluator<PlugRuntimeConfiguration, EMIFireableTransitionComposite>
{
	/**
	 * Client communicating with EMI engine
	 */
	private EMISynchronousClient client;
	
	/**
	 * Atoms to evaluate
	 */
	private EMIAtom[] atoms;
	
	/**
	 * Sets of intermediate atoms to evaluate to evaluate original atoms
	 */
	private EMIIntermediateAtom[] iatoms;
	
	/**
	 * Flag indicating if at least one atom has intermediate atoms to evaluate first
	 */
	private boolean processing;
	
	/**
	 * Flag indicating if side-effect of atoms is verified
	 */
	private boolean checkSideEffect;
	
	/**
	 * Flag indicating if side-effect of atoms is displayed
	 */
	private boolean displaySideEffect;
	
	/**
	 * Constructor
	 * @param client
	 * @param checkSideEffect
	 */
	public EMIAtomicPropositionEvaluator(EMISynchronousClient client, boolean checkSideEffect)
	{
		
		this.client = client;
		// Empty until registerAtomicPropositions; processing false keeps the target path off.
		this.atoms = new EMIAtom[0];
		this.iatoms = null;
		this.processing = false;
		this.checkSideEffect = checkSideEffect;
	}
	
	
	public int[] registerAtomicPropositions(String[] strings) 
	{
		int nbAtoms = strings.length;
		int[] ids = new int[nbAtoms];
		atoms = new EMIAtom[nbAtoms];
		iatoms = new EMIIntermediateAtom[nbAtoms];
		// Recomputed on each registration; true when any atom has @-delimited intermediate atoms.
		processing = false;
		displaySideEffect = true;
		
		
		for(int i = 0; i < strings.length; i++)
		{
			try 
			{
				atoms[i] = new EMIAtom(strings[i]);
				iatoms[i] = new EMIIntermediateAtom(atoms[i]);
			} catch (EMIException e) 
			{
				e.printStackTrace();
				throw new EMIRuntimeException(e.getMessage());
			}
				
			// Identifiers are the array indices, so valuation i belongs to strings[i].
			ids[i] = i;
			if (iatoms[i].hasIntermediateAtoms())
				processing = true;
		}
		return ids;
	}

	@Override
	public boolean[] getAtomicPropositionValuations(PlugRuntimeConfiguration source, EMIFireableTransitionComposite fireable, Object payload, PlugRuntimeConfiguration target) 
	{
		List<byte[]> paramsTarget = new ArrayList<byte[]>(); 
		
		// Without any @ atoms the target is never loaded and atoms keep their registered form.
		if (processing)
		{
			
			try
			{
				// Intermediate atoms are evaluated on the target configuration with an empty
				// parameter list. This must happen before the main atoms are evaluated on the
				// source below.
				client.setConfiguration(target.getEMIConfiguration()); //set client with target configuration
				
				EMIIntermediateAtom iatom = null;
				for(int i = 0; i < iatoms.length; i++)
				{
					iatom = iatoms[i];
					
					// atoms[i] is rebuilt from the unchanged original elements on every call, so
					// values from one transition never carry into the next.
					if (iatom.hasIntermediateAtoms())
					{
						//evaluate intermediate atoms
						iatom.setValues(getAtomicPropositionValuations(iatom.getIntermediateAtoms(), paramsTarget));
						//replace intermediate atoms with obtain values
						atoms[i] = new EMIAtom(iatom.replaceIntermediateAtoms()); //create atom to be evaluated with the setter value of each iatom
					}
				}
				
			}
			catch (EMIException e)
			{
				e.printStackTrace();
				throw new EMIRuntimeException(e.getMessage());
			}
		}

		
		// Without a transition the source is evaluated with a null parameter list.
		if (fireable == null)
			return getAtomicPropositionValuations(source, null);
		// The fired transition's data is the only parameter of the source evaluation.
		List<byte[]> paramsSource = new ArrayList<byte[]>(); 
		paramsSource.add(fireable.getData());
		return getAtomicPropositionValuations(source, paramsSource);
	}

	@Override
	public boolean[] getAtomicPropositionValuations(PlugRuntimeConfiguration source) 
	{		
		// There is no transition here, so the configuration stutters: it is its own target.
		return getAtomicPropositionValuations(source, null, null, source);
	}
	
	public boolean[] getAtomicPropositionValuations(PlugRuntimeConfiguration source, List<byte[]> params)
	{
		try
		{
			client.setConfiguration(source.getEMIConfiguration()); //set client with configuration
		} 
		catch (EMIException e)
		{
			e.printStackTrace();
			throw new EMIRuntimeException(e.getMessage());
		}
		
		boolean[] valuations = atomsValuationstoBoolean(getAtomicPropositionValuations(atoms, params)); 
		
		// Must run after the evaluation, because it compares the source with the configuration the
		// client holds afterwards.
		if (checkSideEffect)
			checkAtomsSideEffect(source);
		
		return valuations;
	}
	
	private int[] getAtomicPropositionValuations(EMIAtom[] atoms, List<byte[]> params)
	{		
		// A null array yields an empty result without contacting the engine.
		if (atoms == null)
			return new int[0];
		
		int[] results = null;
		try
		{
			results = client.evaluateAtoms(atoms, params);
			
		} catch (EMIException e)
		{
			e.printStackTrace();
			throw new EMIRuntimeException(e.getMessage());
		}
		
		return results;
	}
	
	private static boolean[] atomsValuationstoBoolean(int[] valuations)
	{
		boolean[] results = new boolean[valuations.length];
		
		for(int i = 0; i < valuations.length; i++)
		{
			// Any nonzero engine result counts as true, e.g. [0, 2, -1] gives [false, true, true].
			results[i] = (valuations[i] != 0);
		}
		
		return results;
	}

	private void checkAtomsSideEffect(PlugRuntimeConfiguration source)
	{		
		try
		{
			// Only the first detected side effect raises. displaySideEffect then stays false until
			// the next registration, so later side effects pass without error.
			if (displaySideEffect && !source.getEMIConfiguration().equals(client.getConfiguration())) //check old configuration and current configuration are different
			{
				displaySideEffect = false; //display error message only one time
				System.err.println("\033[31mERROR: At least one atomic proposition has side effect.\u001B[0m");
				throw new EMIRuntimeException("At least one atomic proposition has side effect.");
			}
		}
		catch (EMIException e)
		{
			e.printStackTrace();
			throw new EMIRuntimeException(e.getMessage());
		}
	}
}
