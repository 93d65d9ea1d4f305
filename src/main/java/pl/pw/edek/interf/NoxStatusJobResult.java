/*
 * Carries the decoded desulphurization and catalyst status of a NOx status job alongside the
 * exchange stored by JobResult. The constructor sets only the exchange, so both values stay null
 * until their setters are called.
 */
package pl.pw.edek.interf;

import pl.pw.edek.interf.livedata.LiveDataResponse;

public class NoxStatusJobResult extends JobResult {

    private LiveDataResponse desulphurizationStatus;
    private LiveDataResponse catalystStatus;

    public NoxStatusJobResult(JobStatus jobStatus, ResponseStatus responseStatus, byte[] request, byte[] response) {
        super(jobStatus, responseStatus, request, response);
    }

    public LiveDataResponse getDesulphurizationStatus() {
        return desulphurizationStatus;
    }

    public void setDesulphurizationStatus(LiveDataResponse desulphurizationStatus) {
        this.desulphurizationStatus = desulphurizationStatus;
    }

    public LiveDataResponse getCatalystStatus() {
        return catalystStatus;
    }

    public void setCatalystStatus(LiveDataResponse catalystStatus) {
        this.catalystStatus = catalystStatus;
    }
}
