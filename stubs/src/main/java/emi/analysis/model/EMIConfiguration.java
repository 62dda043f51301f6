// Stand-in for the model interpreter's client library: the bytes of one configuration, equal by content.
package emi.analysis.model;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EMIConfiguration {

	private final byte[] bytes;

	/**
	 * Keeps the bytes of the buffer's backing array up to its limit, whatever its position.
	 */
	public EMIConfiguration(ByteBuffer buffer) {
		this.bytes = Arrays.copyOfRange(buffer.array(), buffer.arrayOffset(), buffer.arrayOffset() + buffer.limit());
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EMIConfiguration && Arrays.equals(bytes, ((EMIConfiguration) other).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
