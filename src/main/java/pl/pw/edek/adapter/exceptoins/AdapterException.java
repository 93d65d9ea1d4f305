/*
 * An IOException, so it passes through the same throws clauses as stream failures.
 */
package pl.pw.edek.adapter.exceptoins;

import java.io.IOException;

/**
 * The adapter answered with an error instead of data.
 */
public class AdapterException extends IOException {

    public AdapterException(String message) {
        super(message);
    }
}
