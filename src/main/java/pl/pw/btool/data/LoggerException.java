/*
 * Checked exception used by the data writers and the logger; the two-argument form keeps the
 * underlying IOException as its cause.
 */
package pl.pw.btool.data;

/**
 * A data log or snapshot file cannot be created or written.
 */
public class LoggerException extends Exception {

    public LoggerException(String message) {
        super(message);
    }

    public LoggerException(String message, Throwable cause) {
        super(message, cause);
    }
}
