/*
 * errorResult maps it to NO_RESPONSE; the functional clear treats it as success.
 */
package pl.pw.edek.interf.ecu;

public class EcuNoResponseException extends EcuException {

    public EcuNoResponseException(String message) {
        super(message);
    }
}
