// Stand-in for the model-checking framework: the verdict of a property.
package plug.events;

public class PropertyEvent {

	private final boolean verified;

	public PropertyEvent(boolean verified) {
		this.verified = verified;
	}

	public boolean isVerified() {
		return verified;
	}
}
