// Stand-in for the model interpreter's client library: its checked exception.
package emi.analysis.exception;

public class EMIException extends Exception {

	private static final long serialVersionUID = 1L;

	public EMIException(String message) {
		super(message);
	}
}
