package pl.pw.edek.interf;

import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

/**
 * Identification matched in the generic tables: also tells the module type and name, which the
 * generic class does not know by itself.
 */
public class GenericEcuIdentJobResult extends EcuIdentJobResult {

    private final EcuType ecuType;
    private final String ecuName;

    public GenericEcuIdentJobResult(JobStatus jobStatus, ResponseStatus responseStatus, String message, byte[] request, byte[] response,
            Class<? extends Ecu> ecuClass, String info, EcuType ecuType, String ecuName) {
        super(jobStatus, responseStatus, message, request, response, ecuClass, info);
        this.ecuType = ecuType;
        this.ecuName = ecuName;
    }

    public EcuType getEcuType() {
        return ecuType;
    }

    public String getEcuName() {
        return ecuName;
    }
}
