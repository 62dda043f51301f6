// Stand-in for the model interpreter's client library: a synchronous client of the interpreter
// stand-in (emi.analysis.server.EMIServer). Each request is one line "COMMAND [argument]", each
// answer one line "OK [payload]" or "ERR message". Configurations and transitions travel as their
// bytes, compact JSON text.
package emi.analysis.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIAtom;
import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EMISynchronousClient {

	private final Socket socket;
	private final BufferedReader in;
	private final PrintWriter out;

	public EMISynchronousClient(String address, int port) throws EMIException {
		try {
			socket = new Socket(address, port);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new EMIException("Cannot connect to the model interpreter at " + address + ":" + port);
		}
	}

	/**
	 * Sends one request and returns the payload of its answer.
	 */
	private synchronized String request(String command, String argument) throws EMIException {
		out.println(argument == null ? command : command + " " + argument);
		String answer;
		try {
			answer = in.readLine();
		} catch (IOException e) {
			throw new EMIException(e.getMessage());
		}
		if (answer == null || !answer.startsWith("OK")) {
			throw new EMIException(answer == null ? "Connection closed by the model interpreter" : answer.substring(4));
		}
		return answer.length() > 3 ? answer.substring(3) : "";
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Makes the initial configuration the current one.
	 */
	public void reset() throws EMIException {
		request("RESET", null);
	}

	public EMIConfiguration getConfiguration() throws EMIException {
		return new EMIConfiguration(ByteBuffer.wrap(request("GET", null).getBytes(StandardCharsets.UTF_8)));
	}

	public void setConfiguration(EMIConfiguration configuration) throws EMIException {
		request("SET", text(configuration.getBytes()));
	}

	/**
	 * Transitions fireable from the current configuration.
	 */
	public List<EMIFireableTransitionComposite> getFireableTransitions() throws EMIException {
		List<EMIFireableTransitionComposite> fireables = new ArrayList<>();
		for (JsonElement transition : JsonParser.parseString(request("FIREABLE", null)).getAsJsonArray()) {
			fireables.add(new EMIFireableTransitionComposite(transition.toString().getBytes(StandardCharsets.UTF_8)));
		}
		return fireables;
	}

	/**
	 * Fires a transition from the current configuration, which becomes its target.
	 */
	public void fireTransition(EMIFireableTransitionComposite transition) throws EMIException {
		request("FIRE", text(transition.getData()));
	}

	/**
	 * Evaluates atoms on the current configuration: 0 for false, another value otherwise.
	 */
	public int[] evaluateAtoms(EMIAtom[] atoms, List<byte[]> params) throws EMIException {
		String[] codes = Arrays.stream(atoms).map(EMIAtom::getStringCode).toArray(String[]::new);
		return new Gson().fromJson(request("ATOMS", new Gson().toJson(codes)), int[].class);
	}

	/**
	 * Whether an object of the current configuration is in an accepting state.
	 */
	public boolean isAccepting() throws EMIException {
		return Boolean.parseBoolean(request("ACCEPTING", null));
	}

	public String translateConfiguration(EMIConfiguration configuration) throws EMIException {
		return request("TRANSLATE_CONFIGURATION", text(configuration.getBytes()));
	}

	public String translateTransition(EMIFireableTransitionComposite transition) throws EMIException {
		return request("TRANSLATE_TRANSITION", text(transition.getData()));
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
