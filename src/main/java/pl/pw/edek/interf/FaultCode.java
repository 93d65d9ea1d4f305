/*
 * Holds one fault as two strings that are fixed at construction and read through plain getters.
 * Either string is null if null was passed in.
 */
package pl.pw.edek.interf;

/**
 * One stored fault: its code in hex and the text found for it.
 */
public class FaultCode {

    private final String hexCode;
    private final String description;

    public FaultCode(String hexCode, String description, boolean descriptionAvailable) {
        this.hexCode = hexCode;
        this.description = description;
    }

    public String getHexCode() {
        return hexCode;
    }

    public String getDescription() {
        return description;
    }
}
