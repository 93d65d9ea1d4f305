/*
 * Holds five values fixed at construction. The two shorter constructors chain to the full one with
 * null for the missing message, request and reply. isSuccess looks only at jobStatus, and
 * getResult picks the text to show from the message and the reply.
 */
package pl.pw.edek.interf;

import pl.pw.edek.HexString;

/**
 * Outcome of a job: its status, the ECU's response status, an optional message and the last
 * request and reply.
 */
public class JobResult {

    private final JobStatus jobStatus;
    private final ResponseStatus responseStatus;
    private final String message;
    private final byte[] request;
    private final byte[] response;

    public JobResult(JobStatus jobStatus, ResponseStatus responseStatus) {
        this(jobStatus, responseStatus, null, null, null);
    }

    public JobResult(JobStatus jobStatus, ResponseStatus responseStatus, byte[] request, byte[] response) {
        this(jobStatus, responseStatus, null, request, response);
    }

    public JobResult(JobStatus jobStatus, ResponseStatus responseStatus, String message, byte[] request,
            byte[] response) {
        this.jobStatus = jobStatus;
        this.responseStatus = responseStatus;
        this.message = message;
        this.request = request;
        this.response = response;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public boolean isSuccess() {
        // Only JobStatus.OK counts, whatever the response status is.
        return jobStatus == JobStatus.OK;
    }

    /** Text to show: the message if there is one, else the reply in hex, else "". */
    public String getResult() {
        // An empty message counts as no message, so a result built with "" still falls back to the
        // reply's hex text.
        if (message != null && !message.isEmpty()) {
            return message;
        }
        return response != null ? HexString.asString(response) : "";
    }
}
