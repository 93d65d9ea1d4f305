package pl.pw.edek.adapter;

/**
 * Log of the traffic with the adapter, on standard output like the rest of the library.
 */
public class CommLogger {

    public void log(String msg) {
        System.out.println("[COMM] " + msg);
    }
}
