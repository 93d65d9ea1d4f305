/*
 * The message is the status description; errorResult copies the status and the reply into the
 * FaultMemory it returns.
 */
package pl.pw.edek.interf.ecu;

import pl.pw.edek.interf.ResponseStatus;

/**
 * A reply that is negative or does not answer the request; keeps its status and the reply.
 */
public class EcuIncorrectResponseException extends EcuException {
    private final ResponseStatus responseStatus;
    private final byte[] response;

    public EcuIncorrectResponseException(ResponseStatus responseStatus, byte[] response) {
        // responseStatus must not be null, since its description is read before the fields are
        // set.
        super(responseStatus.getDesctiption());
        this.responseStatus = responseStatus;
        // The array is stored as passed, not copied.
        this.response = response;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public byte[] getResponse() {
        return response;
    }
}
