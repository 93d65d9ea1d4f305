/*
 * Writes each traffic line at INFO level to the log4j logger named after this class, for example
 * the "REQ" and "RES" lines from CarAdapter.
 */
package pl.pw.edek.adapter;

import org.apache.log4j.Logger;

/**
 * Log of the traffic with the adapter, through log4j: the app's COMM_LOG_ENABLED setting turns its
 * file log on (BtoolApplication), else the log goes nowhere.
 */
public class CommLogger {
    private static final Logger LOG = Logger.getLogger(CommLogger.class);

    public void log(String msg) {
        LOG.info(msg);
    }
}
