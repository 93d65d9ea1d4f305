/*
 * A subtype of AdapterException, so it can be caught on its own or with the others.
 */
package pl.pw.edek.adapter.exceptoins;

/**
 * The adapter could not initialise the bus ("BUS INIT: ...ERROR").
 */
public class BusInitException extends AdapterException {

    public BusInitException(String message) {
        super(message);
    }
}
