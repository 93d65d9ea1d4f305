package pl.pw.edek.interf;

/**
 * One stored fault: its code in hex and the text found for it.
 */
public class FaultCode {

    private final String hexCode;
    private final String description;
    private final boolean descriptionAvailable;

    public FaultCode(String hexCode, String description, boolean descriptionAvailable) {
        this.hexCode = hexCode;
        this.description = description;
        this.descriptionAvailable = descriptionAvailable;
    }

    public String getHexCode() {
        return hexCode;
    }

    public String getDescription() {
        return description;
    }

    /**
     * False when the text is only the "no description" or "unknown code" message.
     */
    public boolean isDescriptionAvailable() {
        return descriptionAvailable;
    }
}
