package plug.language.emi.analysis;

import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIAtom;

/** 
 * Class managing intermediate atoms created using the atom separator used in EMI language (@)
 */
public class EMIIntermediateAtom 
{
	/**
	 * Atom separator used in EMI language 
	 */
	private static final char SEPARATOR_INTERMEDIATE_ATOM = '@';
	
	/**
	 * Original atoms defined in the model of properties file
	 */
	private EMIAtom originalAtom;
	
	/**
	 * Elements of the original atom expressed as String
	 */
	private String[] originalAtomElements;
	
	/**
	 * Intermediate atoms to compute to evaluate the original atom
	 */
	private EMIAtom[] iatoms;
	
	/**
	 * Position of intermediate atoms in the string expression of the original atom 
	 */
	private int[] positions;
	
	/**
	 * Values (0=false or different of 0) computed to the intermediate atoms to evaluate the original atom
	 */
	private int[] values;
	
	/**
	 * Constructor 
	 * @param originalAtom
	 * @throws EMIException
	 */
	public EMIIntermediateAtom(EMIAtom originalAtom) throws EMIException
	{
		this.originalAtom = originalAtom;
		this.originalAtomElements = null;
		this.iatoms = null;
		this.positions = null;
		this.values = null;
		computeIntermediateAtoms();
	}
	
	/**
	 * Compute the intermediate atoms from an atom defined using the symbol @
	 * @throws EMIException
	 */
	public void computeIntermediateAtoms() throws EMIException
	{
		String originalAtomContent = originalAtom.getStringCode();
		long count = originalAtomContent.chars().filter(ch -> ch == SEPARATOR_INTERMEDIATE_ATOM).count();
		
		// Without any @ the arrays stay null and hasIntermediateAtoms returns false.
		if (count >= 1)
		{
			// An odd count leaves one @ unpaired, so the atom is rejected.
			if (count % 2 != 0)
				throw new EMIException("Invalid number of "+SEPARATOR_INTERMEDIATE_ATOM+" in atom \""+originalAtomContent+"\"");
			
			// Odd indices of the split hold the intermediate atoms. "@a@ + @b@ == 2" splits to
			// ["", "a", " + ", "b", " == 2"], giving atoms a and b at positions 1 and 3.
			originalAtomElements = originalAtomContent.split("@");
			int length = originalAtomElements.length;
			int nb = (int) (count / 2), index=0;
			
			iatoms = new EMIAtom[nb]; //create an array for all intermediate atoms  
			positions = new int[nb];
			
			for(int j = 1; j < length; j+=2)
			{
				iatoms[index] = new EMIAtom(originalAtomElements[j]);
				positions[index] = j;
				index++;
			}
		}
	}
	
	/**
	 * Replace the intermediate atoms in elements of the original atom (String)
	 * @return
	 */
	public String replaceIntermediateAtoms()
	{
		// Works on a copy so originalAtomElements keeps the atom names for every later
		// replacement.
		String[] elements = originalAtomElements.clone();
		// Requires setValues with at least iatoms.length entries. For the example above, values
		// [1, 0] give "1 + 0 == 2".
		for(int i = 0; i < iatoms.length; i++)
			elements[positions[i]] = ""+values[i];
			
		return String.join("", elements);
	}
	
	/**
	 * Tab values for intermediate atom to evaluate original atom
	 * @param values
	 */
	public void setValues(int[] values) 
	{
		this.values = values;
	}
	
	/**
	 * Returns intermediate atoms to evaluate
	 * @return
	 */
	public EMIAtom[] getIntermediateAtoms()
	{
		return iatoms;
	}

	/**
	 * Indicate if original atom has intermediate atoms
	 * @return
	 */
	public boolean hasIntermediateAtoms() 
	{
		if (iatoms != null)
			return (iatoms.length != 0);
		return false;
	}
	
	@Override
	public String toString()
	{
		// Assumes the atom contained @, since iatoms is null otherwise.
		StringBuilder sb = new StringBuilder("Atom \""+originalAtom.getStringCode()+" has "+iatoms.length+" iatoms:");
		for(int i = 0; i < iatoms.length; i++)
		{
			sb.append("["+i+"]: \""+iatoms[i].getStringCode()+"\"");
		}
		return sb.toString();
	}
}
