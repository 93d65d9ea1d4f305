/*
 * A numeric value whose text comes from a ChoiceDataFormatter; getChoices lists that formatter's
 * map as Choice objects.
 */
package pl.pw.edek.interf.livedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A value chosen from a list: each raw value has its text.
 */
public class ChoiceValueSpec extends AnalogValueSpec {

    /**
     * toString returns the text, so a Choice shows its label wherever it is turned into a string.
     */
    public static class Choice {
        private final int val;
        private final String text;

        public Choice(int val, String text) {
            this.val = val;
            this.text = text;
        }

        public int getVal() {
            return val;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final ChoiceDataFormatter choices;

    public ChoiceValueSpec(NumberType rawDataType, int dataOffset, double multiplier, double offset,
            ChoiceDataFormatter choices) {
        super(rawDataType, dataOffset, multiplier, offset, choices);
        // Kept with its own type, besides being passed up as the formatter, so getChoices can
        // reach getMap.
        this.choices = choices;
    }

    /** The choices in the order they were added. */
    public List<Choice> getChoices() {
        // Built anew on each call, so changing the returned list leaves the spec unchanged.
        List<Choice> result = new ArrayList<>();
        for (Map.Entry<Integer, String> e : choices.getMap().entrySet()) {
            result.add(new Choice(e.getKey(), e.getValue()));
        }
        return result;
    }
}
