// Stand-in for the model interpreter's client library: an atom, the code of one interpreter expression.
package emi.analysis.model;

public class EMIAtom {

	private final String code;

	public EMIAtom(String code) {
		this.code = code;
	}

	public String getStringCode() {
		return code;
	}
}
