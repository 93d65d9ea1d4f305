/*
 * Contract of a byte channel: send a whole message, and receive returns the next message as bytes.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;

public interface SendReceiveBytes {

    void send(byte[] msg) throws IOException;

    byte[] receive() throws IOException;
}
