/*
 * Checked, so every caller of an ECU request must handle it; subclasses carry the kind of failure.
 */
package pl.pw.edek.interf.ecu;

/**
 * An ECU did not answer as expected. Not an IOException: a broken link is reported as such.
 */
public class EcuException extends Exception {

    public EcuException(String message) {
        super(message);
    }
}
