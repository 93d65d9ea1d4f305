/*
 * A checked exception with a fixed message that carries no cause or details.
 */
package pl.pw.edek.adapter.exceptoins;

/**
 * A message was asked for before it was complete.
 */
public class MalformedDataException extends Exception {

    public MalformedDataException() {
        super("Incomplete message");
    }
}
