/*
 * Two callbacks: onSuccess carries the JobResult, and onFailure carries only a text describing the
 * error.
 */
package pl.pw.btool.comm;

import pl.pw.edek.interf.JobResult;

/**
 * Told the outcome of a service function, its clean-up, or the end of SfCommThread.
 */
public interface JobExecutionListener {

    void onSuccess(JobResult result);

    void onFailure(String errorDescription);
}
