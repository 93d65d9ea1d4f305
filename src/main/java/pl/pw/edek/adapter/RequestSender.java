/*
 * Lets requests be written directly or handed to a worker, behind one call.
 */
package pl.pw.edek.adapter;

import java.io.IOException;

/**
 * Puts requests on the line for ElmAdapter; may run its own thread between start() and finish().
 */
public interface RequestSender {

    void send(byte[] msg) throws IOException;

    void start();

    void finish();
}
