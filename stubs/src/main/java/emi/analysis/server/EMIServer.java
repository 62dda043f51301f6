// Stand-in for the model interpreter: serves the line-based protocol of the client stand-in
// (emi.analysis.client.EMISynchronousClient) for a model given as a small JSON file, such as
// stubs/models/LevelCrossing.json. A configuration is the compact JSON of every object: its current
// state "cs", its attributes and its event pool "ep". Guards, effects, parameters and atoms are
// JEXL expressions.
// Usage: java -cp <jar> emi.analysis.server.EMIServer <model.json> <port> [<push port>]
package emi.analysis.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;

public class EMIServer {

	private static final Gson GSON = new Gson();

	private final JexlEngine jexl = new JexlBuilder().strict(true).silent(false).cache(512).create();
	private final JsonObject model;
	private final int poolSize;

	public EMIServer(JsonObject model) {
		this.model = model;
		this.poolSize = model.get("poolSize").getAsInt();
	}

	public static void main(String[] args) throws IOException {
		EMIServer server;
		try (FileReader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
			server = new EMIServer(JsonParser.parseReader(reader).getAsJsonObject());
		}
		if (args.length > 2) {
			ServerSocket pushSocket = new ServerSocket(Integer.parseInt(args[2]));
			new Thread(() -> System.out.println(server.push(pushSocket))).start();
		}
		System.out.println("Model interpreter stand-in serves " + args[0] + " on port " + args[1]);
		server.serve(new ServerSocket(Integer.parseInt(args[1])));
	}

	/**
	 * Serves each connection in its own thread, with its own current configuration.
	 */
	public void serve(ServerSocket serverSocket) throws IOException {
		while (true) {
			Socket socket = serverSocket.accept();
			Thread thread = new Thread(() -> handle(socket));
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Sends every reachable configuration to the one connection it accepts and waits for the
	 * acknowledgement of each; returns how many were acknowledged.
	 */
	public String push(ServerSocket pushSocket) {
		int sent = 0, acknowledged = 0;
		try (pushSocket; Socket socket = pushSocket.accept()) {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for (String configuration : reachable()) {
				byte[] bytes = configuration.getBytes(StandardCharsets.UTF_8);
				out.writeByte(1);
				out.writeInt(bytes.length);
				out.write(bytes);
				out.flush();
				sent++;
				if (in.read() == -1) {
					break;
				}
				acknowledged++;
			}
		} catch (IOException e) {
			System.err.println("Push failed: " + e.getMessage());
		}
		return "Acknowledged " + acknowledged + " of " + sent + " configurations";
	}

	private Set<String> reachable() {
		Set<String> visited = new LinkedHashSet<>();
		Queue<String> queue = new ArrayDeque<>();
		String initial = initial();
		visited.add(initial);
		queue.add(initial);
		while (!queue.isEmpty()) {
			String source = queue.poll();
			for (Map<String, Object> transition : fireables(parse(source))) {
				String target = fire(parse(source), transition);
				if (visited.add(target)) {
					queue.add(target);
				}
			}
		}
		return visited;
	}

	private void handle(Socket socket) {
		try (socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
			String current = initial();
			String line;
			while ((line = in.readLine()) != null) {
				String[] request = line.split(" ", 2);
				String argument = request.length > 1 ? request[1] : null;
				try {
					String answer = "";
					switch (request[0]) {
					case "RESET" -> current = initial();
					case "GET" -> answer = current;
					case "SET" -> current = GSON.toJson(parse(argument));
					case "FIREABLE" -> answer = GSON.toJson(fireables(parse(current)));
					case "FIRE" -> current = fire(parse(current), parse(argument));
					case "ATOMS" -> {
						Map<String, Object> configuration = parse(current);
						answer = GSON.toJson(evaluateAtoms(configuration, GSON.fromJson(argument, String[].class)));
						// atoms run on the configuration itself, so one that assigns changes it
						current = GSON.toJson(configuration);
					}
					case "ACCEPTING" -> answer = String.valueOf(isAccepting(parse(current)));
					case "TRANSLATE_CONFIGURATION" -> answer = translateConfiguration(parse(argument));
					case "TRANSLATE_TRANSITION" -> answer = translateTransition(parse(argument));
					default -> throw new IllegalArgumentException("Unknown request " + request[0]);
					}
					out.println(answer.isEmpty() ? "OK" : "OK " + answer);
				} catch (RuntimeException e) {
					out.println("ERR " + String.valueOf(e.getMessage()).replace('\n', ' '));
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private JsonObject classOf(String object) {
		return model.getAsJsonObject("classes").getAsJsonObject(model.getAsJsonObject("objects").get(object).getAsString());
	}

	private List<JsonElement> transitions(String object) {
		return classOf(object).getAsJsonArray("transitions").asList();
	}

	/**
	 * Each object in its first state, with its attributes' initial values and an empty pool.
	 */
	private String initial() {
		Map<String, Object> configuration = new LinkedHashMap<>();
		for (String object : model.getAsJsonObject("objects").keySet()) {
			JsonObject type = classOf(object);
			Map<String, Object> state = new LinkedHashMap<>();
			state.put("cs", type.getAsJsonArray("states").get(0).getAsString());
			type.getAsJsonObject("attributes").entrySet().forEach(entry -> state.put(entry.getKey(), toJava(entry.getValue())));
			state.put("ep", new ArrayList<>());
			configuration.put(object, state);
		}
		return GSON.toJson(configuration);
	}

	private List<Map<String, Object>> fireables(Map<String, Object> configuration) {
		List<Map<String, Object>> fireables = new ArrayList<>();
		for (String object : configuration.keySet()) {
			List<JsonElement> transitions = transitions(object);
			for (int index = 0; index < transitions.size(); index++) {
				if (isFireable(configuration, object, transitions.get(index).getAsJsonObject())) {
					Map<String, Object> fireable = new LinkedHashMap<>();
					fireable.put("object", object);
					fireable.put("index", index);
					fireables.add(fireable);
				}
			}
		}
		return fireables;
	}

	private boolean isFireable(Map<String, Object> configuration, String object, JsonObject transition) {
		Map<String, Object> self = object(configuration, object);
		if (!transition.get("from").getAsString().equals(self.get("cs"))) {
			return false;
		}
		Map<String, Object> params = new HashMap<>();
		if (transition.has("trigger")) {
			List<Map<String, Object>> pool = pool(self);
			if (pool.isEmpty() || !transition.get("trigger").getAsString().equals(pool.get(0).get("signal"))) {
				return false;
			}
			params.putAll(pool.get(0));
		}
		return !transition.has("guard")
				|| Boolean.TRUE.equals(evaluate(transition.get("guard").getAsString(), configuration, self, params));
	}

	/**
	 * Consumes the trigger, runs the effect, moves to the target state and appends the sent event
	 * to its receiver's pool, unless that pool is full.
	 */
	private String fire(Map<String, Object> configuration, Map<String, Object> fireable) {
		String object = (String) fireable.get("object");
		JsonObject transition = transitions(object).get((Integer) fireable.get("index")).getAsJsonObject();
		Map<String, Object> self = object(configuration, object);
		Map<String, Object> params = new HashMap<>();
		if (transition.has("trigger")) {
			params.putAll(pool(self).remove(0));
		}
		if (transition.has("effect")) {
			evaluate(transition.get("effect").getAsString(), configuration, self, params);
		}
		self.put("cs", transition.get("to").getAsString());
		if (transition.has("send")) {
			JsonObject send = transition.getAsJsonObject("send");
			Map<String, Object> event = new LinkedHashMap<>();
			event.put("signal", send.get("signal").getAsString());
			if (send.has("params")) {
				send.getAsJsonObject("params").entrySet().forEach(
						param -> event.put(param.getKey(), evaluate(param.getValue().getAsString(), configuration, self, params)));
			}
			List<Map<String, Object>> pool = pool(object(configuration, send.get("to").getAsString()));
			if (pool.size() < poolSize) {
				pool.add(event);
			}
		}
		return GSON.toJson(configuration);
	}

	private int[] evaluateAtoms(Map<String, Object> configuration, String[] atoms) {
		int[] values = new int[atoms.length];
		for (int i = 0; i < atoms.length; i++) {
			Object value = evaluate(atoms[i], configuration, new HashMap<>(), new HashMap<>());
			values[i] = value instanceof Number ? ((Number) value).intValue() : Boolean.TRUE.equals(value) ? 1 : 0;
		}
		return values;
	}

	private boolean isAccepting(Map<String, Object> configuration) {
		return configuration.keySet().stream().anyMatch(object -> classOf(object).getAsJsonArray("accepting")
				.contains(new JsonPrimitive((String) object(configuration, object).get("cs"))));
	}

	private String translateConfiguration(Map<String, Object> configuration) {
		Map<String, Object> translation = new LinkedHashMap<>();
		configuration.forEach((object, state) -> {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("class", model.getAsJsonObject("objects").get(object).getAsString());
			item.putAll(object(configuration, object));
			translation.put(object, item);
		});
		return GSON.toJson(translation);
	}

	private String translateTransition(Map<String, Object> fireable) {
		String object = (String) fireable.get("object");
		JsonObject translation = new JsonObject();
		translation.addProperty("object", object);
		transitions(object).get((Integer) fireable.get("index")).getAsJsonObject().entrySet()
				.forEach(entry -> translation.add(entry.getKey(), entry.getValue()));
		return translation.toString();
	}

	/**
	 * Runs a JEXL script where every object is reachable by name, and the object's own attributes
	 * and the trigger's parameters unqualified.
	 */
	private Object evaluate(String code, Map<String, Object> configuration, Map<String, Object> self,
			Map<String, Object> params) {
		JexlContext context = new JexlContext() {
			private Map<String, Object> scope(String name) {
				return params.containsKey(name) ? params : self.containsKey(name) ? self : configuration;
			}

			@Override
			public Object get(String name) {
				return scope(name).get(name);
			}

			@Override
			public void set(String name, Object value) {
				Map<String, Object> scope = scope(name);
				(scope == configuration ? params : scope).put(name, value);
			}

			@Override
			public boolean has(String name) {
				return scope(name).containsKey(name);
			}
		};
		return jexl.createScript(code).execute(context);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> object(Map<String, Object> configuration, String object) {
		return (Map<String, Object>) configuration.get(object);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> pool(Map<String, Object> self) {
		return (List<Map<String, Object>>) self.get("ep");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> parse(String json) {
		return (Map<String, Object>) toJava(JsonParser.parseString(json));
	}

	/**
	 * JSON to maps, lists and values, numbers being integers.
	 */
	private static Object toJava(JsonElement element) {
		if (element.isJsonObject()) {
			Map<String, Object> map = new LinkedHashMap<>();
			element.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), toJava(entry.getValue())));
			return map;
		}
		if (element.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			element.getAsJsonArray().forEach(item -> list.add(toJava(item)));
			return list;
		}
		JsonPrimitive value = element.getAsJsonPrimitive();
		return value.isBoolean() ? (Object) value.getAsBoolean() : value.isNumber() ? (Object) value.getAsInt() : value.getAsString();
	}
}
