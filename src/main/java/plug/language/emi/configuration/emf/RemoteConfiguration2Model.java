/*
 * Connects to a local server, builds a translator for a fixed EMI model and feeds each received
 * configuration to a Configuration2Model. Messages are framed as a one-byte type; type 1 is
 * followed by a four-byte big-endian length and that many payload bytes. After handling each
 * configuration a single zero byte is sent back, the loop ends at end of stream, and any other
 * type stops it with an exception.
 */
package plug.language.emi.configuration.emf;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.server.translator.Translator;
import emi.analysis.server.translator.TranslatorFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.eclipse.xtext.xbase.lib.Exceptions;

public class RemoteConfiguration2Model {

	public static void main(String[] args) {
		try {
		try (Socket socket = new Socket("localhost", 12347)) {
		InputStream inputStream = socket.getInputStream();
		DataInputStream in = new DataInputStream(inputStream);

		String emiModel = "/home/developer/git/uml-interpreter-c/models/LevelCrossing/LevelCrossing.emi";
		String target = "host";
		String dwarfTool = "pahole";
		Translator translator = TranslatorFactory.buildTranslator(emiModel, target, dwarfTool, false);

		Configuration2Model observer = new Configuration2Model(translator);

		int type;
		// read returns -1 once the server closes the stream.
		while ((type = in.read()) != -1) {
			switch(type) {
			case 1:
				int size = in.readInt();
				ReadableByteChannel channel = Channels.newChannel(socket.getInputStream());
				// a single read may return only part of the configuration
				ByteBuffer bb = readPayload(channel, size);
				EMIConfiguration configuration = new EMIConfiguration(bb);

				observer.configurationChanged(configuration);

				// The acknowledgment byte tells the sender this configuration has been handled.
				socket.getOutputStream().write(0);
				break;
			default:
				throw new UnsupportedOperationException("Unsupported event type");
			}
		}
		}
		} catch (Throwable t) {
			// Checked exceptions leave main unchecked.
			throw Exceptions.sneakyThrow(t);
		}
	}

	/**
	 * Example: size 20000 starts at 8192, grows to 16384, then to min(32768, 20000) = 20000 and
	 * stops when full; size 0 returns at once. The long cast keeps the doubling from overflowing
	 * int, and an early end of stream returns what was read so far.
	 */
	private static ByteBuffer readPayload(ReadableByteChannel channel, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid configuration size: " + size);
		}
		// the buffer grows with the received data, up to the announced size
		ByteBuffer bb = ByteBuffer.allocate(Math.min(size, 8192));
		while (true) {
			if (!bb.hasRemaining()) {
				if (bb.capacity() == size) {
					break;
				}
				ByteBuffer larger = ByteBuffer.allocate((int) Math.min((long) bb.capacity() * 2, size));
				bb.flip();
				larger.put(bb);
				bb = larger;
			}
			if (channel.read(bb) == -1) {
				break;
			}
		}
		return bb;
	}

}
