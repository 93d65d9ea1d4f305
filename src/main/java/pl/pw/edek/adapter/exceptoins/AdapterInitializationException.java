/*
 * Checked and not an IOException, so adapterInit callers handle it separately.
 */
package pl.pw.edek.adapter.exceptoins;

/**
 * The adapter did not accept its set-up.
 */
public class AdapterInitializationException extends Exception {

    public AdapterInitializationException(String message) {
        super(message);
    }
}
