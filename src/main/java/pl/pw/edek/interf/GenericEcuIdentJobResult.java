/*
 * Behaves like EcuIdentJobResult for every caller, because all shared fields pass up unchanged.
 * Only the runtime type of the object tells a generic match apart from a normal one.
 */
package pl.pw.edek.interf;

import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

/**
 * Identification matched in the generic tables (the module type and name are not kept).
 */
public class GenericEcuIdentJobResult extends EcuIdentJobResult {

    public GenericEcuIdentJobResult(JobStatus jobStatus, ResponseStatus responseStatus, String message, byte[] request, byte[] response,
            Class<? extends Ecu> ecuClass, String info, EcuType ecuType, String ecuName) {
        super(jobStatus, responseStatus, message, request, response, ecuClass, info);
    }
}
