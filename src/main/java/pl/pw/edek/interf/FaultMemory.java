/*
 * Every instance starts with an empty fault list that addAll fills. getFaults returns that same
 * live list, so a caller sees later additions and can also change the list itself.
 */
package pl.pw.edek.interf;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a fault memory read: the job result and the faults read so far.
 */
public class FaultMemory extends JobResult {

    private final List<FaultCode> faults = new ArrayList<>();

    public FaultMemory(JobStatus jobStatus, ResponseStatus responseStatus, byte[] request, byte[] response) {
        super(jobStatus, responseStatus, request, response);
    }

    public FaultMemory(JobStatus jobStatus, ResponseStatus responseStatus, String message, byte[] request, byte[] response) {
        super(jobStatus, responseStatus, message, request, response);
    }

    public List<FaultCode> getFaults() {
        return faults;
    }

    /**
     * Appends the faults in their given order with no duplicate check. A null list throws
     * NullPointerException.
     */
    public void addAll(List<FaultCode> faultCodes) {
        faults.addAll(faultCodes);
    }
}
