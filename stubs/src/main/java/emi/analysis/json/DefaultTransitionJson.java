// Stand-in for the model interpreter's client library: decodes the JSON translation of a transition.
package emi.analysis.json;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DefaultTransitionJson {

	/**
	 * Gives a one-line description, e.g. "train: Far -> Near [laps < 2] / laps = laps + 1".
	 */
	public String deserialize(String json) {
		JsonObject transition = JsonParser.parseString(json).getAsJsonObject();
		StringBuilder description = new StringBuilder(transition.get("object").getAsString()).append(": ")
				.append(transition.get("from").getAsString()).append(" -> ").append(transition.get("to").getAsString());
		if (transition.has("trigger")) {
			description.append(" on ").append(transition.get("trigger").getAsString());
		}
		if (transition.has("guard")) {
			description.append(" [").append(transition.get("guard").getAsString()).append("]");
		}
		if (transition.has("effect")) {
			description.append(" / ").append(transition.get("effect").getAsString());
		}
		if (transition.has("send")) {
			JsonObject send = transition.getAsJsonObject("send");
			description.append(" / ").append(send.get("to").getAsString()).append(".").append(send.get("signal").getAsString());
		}
		return description.toString();
	}
}
