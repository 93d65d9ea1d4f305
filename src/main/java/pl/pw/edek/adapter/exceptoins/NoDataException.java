/*
 * Thrown by takeHexLine when a reply line contains NO DATA.
 */
package pl.pw.edek.adapter.exceptoins;

/**
 * No reply came within the adapter's own timeout ("NO DATA").
 */
public class NoDataException extends AdapterException {

    public NoDataException(String message) {
        super(message);
    }
}
