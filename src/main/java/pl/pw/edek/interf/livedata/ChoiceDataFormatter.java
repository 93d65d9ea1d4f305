/*
 * Turns a raw value into a label from a map, falling back to the number itself; the Builder
 * collects key and label pairs in insertion order.
 */
package pl.pw.edek.interf.livedata;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChoiceDataFormatter implements LiveDataFormatter {

	private Map<Integer, String> choice = new LinkedHashMap<>();

	public ChoiceDataFormatter(Map<Integer, String> choice) {
		// The map is kept as given, so a Builder's map is shared with the formatter it builds.
		this.choice = choice;
	}

	@Override
	public String format(int rawValue, double realValue) {
		// An unmapped value such as 7 yields "7"; realValue is ignored.
		if (choice.containsKey(rawValue)) {
			return choice.get(rawValue);
		} else {
			return Integer.toString(rawValue);

		}
	}

	public static class Builder {
		private Map<Integer, String> choice = new LinkedHashMap<>();

		public Builder add(int rawKey, String meaning) {
			choice.put(rawKey, meaning);
			return this;
		}

		public ChoiceDataFormatter build() {
			return new ChoiceDataFormatter(choice);
		}
	}

	public LinkedHashMap<Integer, String> getMap() {
		return new LinkedHashMap<>(choice);
	}

}
