/*
 * Builder fills in the file location and the header fields inherited from CarDataWriter; the
 * caller then calls open(), writeLine() any number of times, and close(). open() creates the
 * directory, truncates the file and writes the header. Lines pass through a buffered writer, so
 * they may reach disk only when the buffer fills or on close().
 */
package pl.pw.btool.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import pl.pw.btool.config.CarConnectionProfile;

/**
 * Writes the snapshot to dir/filename, replacing an earlier file of that name. The directory is
 * created when missing.
 */
public class CarDataFileWriter extends CarDataWriter {

    private String dir;
    private String filename;
    private Writer out;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void open() throws LoggerException {
        File file = new File(getFilePath());
        File parent = file.getParentFile();
        // A null parent means the path has no directory part, and an existing directory is reused.
        // A failing mkdirs becomes a LoggerException here instead of a later write error.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new LoggerException("Cannot create directory " + parent);
        }
        try {
            // FileWriter without the append flag truncates an existing file and uses the
            // platform's default charset.
            out = new BufferedWriter(new FileWriter(file));
            out.write(header());
        } catch (IOException e) {
            throw new LoggerException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void writeLine(String... parts) throws LoggerException {
        try {
            // Needs a successful open(): out is null before it and after close().
            out.write(join(parts));
        } catch (IOException e) {
            throw new LoggerException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Does nothing when open() failed.
     */
    @Override
    public void close() throws IOException {
        if (out != null) {
            out.close();
            // Clearing out makes a second close() a no-op.
            out = null;
        }
    }

    public String getFilePath() {
        // A null dir resolves filename against the working directory; the returned path is
        // absolute either way.
        return new File(dir, filename).getAbsolutePath();
    }

    public static class Builder {
        /**
         * Each Builder owns a single writer, so calling build() twice returns the same object.
         */
        private final CarDataFileWriter writer = new CarDataFileWriter();

        public Builder setDir(String dir) {
            writer.dir = dir;
            return this;
        }

        public Builder setFilename(String filename) {
            writer.filename = filename;
            return this;
        }

        public Builder setCarProfile(CarConnectionProfile carProfile) {
            writer.carProfile = carProfile;
            return this;
        }

        public Builder setEcuName(String ecuName) {
            writer.ecuName = ecuName;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            writer.appVersion = appVersion;
            return this;
        }

        public CarDataFileWriter build() {
            return writer;
        }
    }
}
