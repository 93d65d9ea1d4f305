/*
 * Pairs each switch state with the number it puts in a control job and a text for display.
 */
package pl.pw.edek.ecu.common;

/**
 * Values that switch a component off or on in a control job.
 */
public enum ComponentActivationEnum {
    /**
     * DEACTIVATION carries 0 and ACTIVATION carries 1; getVal() returns the value that goes into
     * the request.
     */
    DEACTIVATION(0, "Inactive"), ACTIVATION(1, "Active");

    private final int val;
    private final String description;

    ComponentActivationEnum(int val, String description) {
        this.val = val;
        this.description = description;
    }

    public int getVal() {
        return val;
    }

    public String getDescription() {
        return description;
    }
}
