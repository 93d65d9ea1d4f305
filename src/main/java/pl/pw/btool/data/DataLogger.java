/*
 * A builder sets the file location, the number format, the shared value map and the column list.
 * start() opens the file and launches one background thread, which loops in writeRows until
 * close() or a write error. Callers and the thread share state only through fields read on each
 * pass: writer tells the loop whether it is still the active thread, params and interval may
 * change while it runs, and the data map is read afresh for every row. start() and close() are
 * synchronized, so a restart always stops the previous thread before it opens a new file.
 */
package pl.pw.btool.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.pw.btool.logging.Log4jHelper;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * CSV log of live data: from start() until close(), every interval ms one row of the current
 * values of params, taken from the shared data map, is written to directory/filename. The first
 * column is the time of day; a header row of parameter names (with units) comes first and again
 * whenever setParams() changes the columns. A parameter without a value gives an empty cell.
 */
public class DataLogger {
    private static final Logger log = Log4jHelper.getLogger(DataLogger.class);

    private String directory;
    private String filename;
    private String columnSeparator;
    private String decimalSeparator;
    private int decimalPlaces;
    /**
     * Only read here; each row shows whatever response the map holds at the moment the row is
     * built.
     */
    private Map<EcuDataParameter, LiveDataResponse> data;
    /**
     * Volatile so the writing thread sees a new list. The loop compares references, so changing
     * the same list in place does not repeat the header.
     */
    private volatile List<? extends EcuDataParameter> params;
    /**
     * Milliseconds between row starts; the loop reads it on each pass, so a change applies from
     * the next row.
     */
    private volatile int interval;
    /**
     * The writing thread while logging runs, else null.
     */
    private volatile Thread writer;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Replaces an existing file of the same name. Returns the file's path.
     */
    public synchronized String start() throws LoggerException {
        // Stops any running thread first, so only one thread writes at a time.
        close();
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new LoggerException("Cannot create directory " + directory);
        }
        File file = new File(dir, filename);
        Writer out;
        try {
            // Truncates an existing file of this name.
            out = new BufferedWriter(new FileWriter(file));
        } catch (IOException e) {
            throw new LoggerException(e.getLocalizedMessage(), e);
        }
        // The thread receives the writer it must close. writer is set before start(), so the
        // loop's writer == self check holds on its first pass.
        Thread thread = new Thread(() -> writeRows(out), "DataLogger");
        writer = thread;
        thread.start();
        return file.getAbsolutePath();
    }

    public boolean isRunning() {
        // Also turns false on its own when the thread ends on a write error.
        return writer != null;
    }

    /**
     * Stops logging; the file is complete when this returns. Does nothing when not running.
     */
    public synchronized void close() {
        Thread thread = writer;
        // Clearing writer before the interrupt makes the loop's check fail even when the interrupt
        // lands outside sleep.
        writer = null;
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits up to 2 seconds for the last row and the file close; an interrupt of the
                // calling thread is restored, not swallowed.
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void writeRows(Writer out) {
        Thread self = Thread.currentThread();
        List<? extends EcuDataParameter> columns = null;
        try {
            while (writer == self) {
                // The deadline is fixed before writing, so rows stay about interval apart even
                // when building a row takes time. With interval 500 and a 120 ms write, the thread
                // sleeps 380 ms.
                long next = System.currentTimeMillis() + interval;
                // Compares references: the first pass (columns still null) and each setParams()
                // with a new list write a header row.
                if (columns != params) {
                    columns = params;
                    out.write(headerRow(columns));
                }
                out.write(dataRow(columns));
                out.flush();
                // No sleep when writing took the whole interval or longer; the next row starts at
                // once.
                long wait = next - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // close() was called
                    }
                }
            }
        } catch (IOException e) {
            log.error("Cannot write data log", e);
            // Clears writer only if no newer start() has replaced this thread, so a failing old
            // thread cannot stop a new one.
            if (writer == self) {
                writer = null;
            }
        } finally {
            try {
                // Runs on every exit, normal or failed, so the writing thread closes its own file.
                out.close();
            } catch (IOException e) {
                log.warn("Cannot close data log", e);
            }
        }
    }

    private String headerRow(List<? extends EcuDataParameter> columns) {
        StringBuilder sb = new StringBuilder("Time");
        for (EcuDataParameter param : columns) {
            sb.append(columnSeparator).append(param.getName());
            // A null unit, or one whose text is empty, adds no bracket; name RPM with unit rpm
            // gives "RPM [rpm]".
            String unit = param.getUnit() == null ? "" : param.getUnit().toString();
            if (!unit.isEmpty()) {
                sb.append(" [").append(unit).append(']');
            }
        }
        return sb.append('\n').toString();
    }

    private String dataRow(List<? extends EcuDataParameter> columns) {
        // Hours, minutes, seconds and milliseconds only; no date is written.
        StringBuilder sb = new StringBuilder(new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date()));
        // decimalPlaces 2 gives "%.2f". With Locale.ROOT, 3.14159 formats as "3.14", and the point
        // is then replaced by decimalSeparator, so "," gives "3,14".
        String format = "%." + decimalPlaces + "f";
        for (EcuDataParameter param : columns) {
            sb.append(columnSeparator);
            LiveDataResponse value = data.get(param);
            // A missing value still writes the separator, which keeps the cells aligned with the
            // header.
            if (value != null) {
                sb.append(String.format(Locale.ROOT, format, value.getValue()).replace(".", decimalSeparator));
            }
        }
        return sb.append('\n').toString();
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Takes effect at the next start().
     */
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * The running thread picks up the new list on its next row and writes a new header.
     */
    public void setParams(List<? extends EcuDataParameter> params) {
        this.params = params;
    }

    public static class Builder {
        /**
         * Builder setters write straight into one logger, so calling build() twice returns the
         * same object.
         */
        private final DataLogger logger = new DataLogger();

        public Builder directory(String directory) {
            logger.directory = directory;
            return this;
        }

        public Builder filename(String filename) {
            logger.filename = filename;
            return this;
        }

        public Builder columnSeparator(String columnSeparator) {
            logger.columnSeparator = columnSeparator;
            return this;
        }

        public Builder decimalSeparator(String decimalSeparator) {
            logger.decimalSeparator = decimalSeparator;
            return this;
        }

        public Builder decimalPlaces(int decimalPlaces) {
            logger.decimalPlaces = decimalPlaces;
            return this;
        }

        public Builder data(Map<EcuDataParameter, LiveDataResponse> data) {
            logger.data = data;
            return this;
        }

        public Builder params(List<? extends EcuDataParameter> params) {
            logger.params = params;
            return this;
        }

        public Builder interval(int interval) {
            logger.interval = interval;
            return this;
        }

        public DataLogger build() {
            return logger;
        }
    }
}
