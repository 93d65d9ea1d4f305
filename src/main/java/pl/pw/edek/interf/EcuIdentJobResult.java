/*
 * Carries the outcome of an identification. Both added fields are set once in the constructor and
 * only read afterwards. The job fields go to JobResult's full constructor, so getResult shows the
 * message ahead of the reply bytes.
 */
package pl.pw.edek.interf;

import pl.pw.edek.interf.ecu.Ecu;

/**
 * Result of an ECU identification: the class to build for the ECU (null when unknown) and the
 * identification text read from it.
 */
public class EcuIdentJobResult extends JobResult {

    private final Class<? extends Ecu> ecuClass;
    private final String info;

    public EcuIdentJobResult(JobStatus jobStatus, ResponseStatus responseStatus, String message, byte[] request, byte[] response,
            Class<? extends Ecu> ecuClass, String info) {
        super(jobStatus, responseStatus, message, request, response);
        this.ecuClass = ecuClass;
        this.info = info;
    }

    public Class<? extends Ecu> getEcuClass() {
        return ecuClass;
    }

    public String getInfo() {
        return info;
    }
}
