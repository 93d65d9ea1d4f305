/*
 * Maps negative-reply code bytes to statuses. forCode scans the constants in declaration order and
 * compares each against the unsigned value of the byte.
 */
package pl.pw.edek.interf;

/**
 * Outcome of a request. The codes are those of a negative reply (7F sid code); the other
 * statuses have none.
 */
public enum ResponseStatus {
    /**
     * Statuses with code -1 can never match in forCode, because the masked byte is always 0..255.
     * getCode returns them as the byte 0xFF.
     */
    RESPONSE_OK(-1, "OK"),
    ERROR_GENERAL(-1, "General error"),
    ERROR_UNKNOWN_RESPONSE_ID(-1, "Unknown response"),
    ERROR_ECU_GENERAL_REJECT(0x10, "Request rejected by the ECU"),
    ERROR_ECU_BUSY_REPEAT_REQUEST(0x21, "ECU busy, repeat the request"),
    ERROR_ECU_REQUEST_CORRECTLY_RECEIVED__RESPONSE_PENDING(0x78, "Request received, response pending");

    private final int code;
    private final String description;

    ResponseStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public byte getCode() {
        return (byte) code;
    }

    public String getDesctiption() {
        return description;
    }

    /**
     * The status of a negative reply's code byte; a code not listed gives ERROR_GENERAL.
     */
    public static ResponseStatus forCode(byte code) {
        for (ResponseStatus status : values()) {
            // Masking makes a negative byte compare as 0..255; for example, byte 0x78 is 120 and
            // matches the pending status.
            if (status.code == (code & 0xFF)) {
                return status;
            }
        }
        return ERROR_GENERAL;
    }
}
