// Stand-in for the model interpreter's client library: the bytes of one fireable transition, equal by content.
package emi.analysis.model;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EMIFireableTransitionComposite {

	private final byte[] data;

	public EMIFireableTransitionComposite(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EMIFireableTransitionComposite
				&& Arrays.equals(data, ((EMIFireableTransitionComposite) other).data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		return new String(data, StandardCharsets.UTF_8);
	}
}
