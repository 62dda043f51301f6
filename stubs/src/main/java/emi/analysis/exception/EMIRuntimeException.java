// Stand-in for the model interpreter's client library: its unchecked exception.
package emi.analysis.exception;

public class EMIRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EMIRuntimeException(String message) {
		super(message);
	}
}
