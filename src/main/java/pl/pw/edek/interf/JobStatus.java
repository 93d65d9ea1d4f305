/*
 * Lists the three job outcomes, each with fixed display text that getLocalizedValue returns.
 */
package pl.pw.edek.interf;

public enum JobStatus {
    OK("OK"), ERROR("Error"), NO_RESPONSE("No response");

    private final String text;

    JobStatus(String text) {
        this.text = text;
    }

    public String getLocalizedValue() {
        return text;
    }
}
