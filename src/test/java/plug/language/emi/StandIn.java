package plug.language.emi;

import com.google.gson.JsonParser;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.server.EMIServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import plug.language.emi.runtime.EMIRuntime;

/**
 * Starts the interpreter stand-in in this process, and runs Main with its output captured.
 */
public final class StandIn {

	public static final Path MODEL = Path.of("stubs/models/LevelCrossing.json");

	private StandIn() {
	}

	public static String levelCrossing() throws IOException {
		return Files.readString(MODEL);
	}

	/**
	 * Serves the model on a free port, which it returns.
	 */
	public static int serve(String model) throws IOException {
		ServerSocket socket = new ServerSocket(0);
		EMIServer server = new EMIServer(JsonParser.parseString(model).getAsJsonObject());
		Thread thread = new Thread(() -> {
			try {
				server.serve(socket);
			} catch (IOException e) {
				// the test ended
			}
		});
		thread.setDaemon(true);
		thread.start();
		return socket.getLocalPort();
	}

	public static EMIRuntime runtime(String model) throws Exception {
		return new EMIRuntime(new EMISynchronousClient("127.0.0.1", serve(model)), false);
	}

	/**
	 * Runs Main and returns what it printed on both streams.
	 */
	public static String main(String... args) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
		System.setOut(capture);
		System.setErr(capture);
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}
}
