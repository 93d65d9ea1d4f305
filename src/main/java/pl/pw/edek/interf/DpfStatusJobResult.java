/*
 * Adds one optional live-data value to a plain job result. The caller sets the value after
 * construction, and it stays null until setLastRegMileage is called.
 */
package pl.pw.edek.interf;

import pl.pw.edek.interf.livedata.LiveDataResponse;

public class DpfStatusJobResult extends JobResult {

    private LiveDataResponse lastRegMileage;

    public DpfStatusJobResult(JobStatus jobStatus, ResponseStatus responseStatus, byte[] request, byte[] response) {
        super(jobStatus, responseStatus, request, response);
    }

    /** Mileage at the last successful regeneration. */
    public LiveDataResponse getLastRegMileage() {
        return lastRegMileage;
    }

    public void setLastRegMileage(LiveDataResponse lastRegMileage) {
        this.lastRegMileage = lastRegMileage;
    }
}
