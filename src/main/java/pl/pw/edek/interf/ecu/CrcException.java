/*
 * An EcuException with only a message; errorResult reports it as ERROR with no reply.
 */
package pl.pw.edek.interf.ecu;

public class CrcException extends EcuException {

    public CrcException(String message) {
        super(message);
    }
}
