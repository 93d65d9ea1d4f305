/*
 * In-memory counterpart of CarDataFileWriter: open() restarts the text with a fresh header,
 * writeLine() appends, and getText() returns everything so far. close() has nothing to release.
 */
package pl.pw.btool.data;

import pl.pw.btool.config.CarConnectionProfile;

/**
 * Collects the snapshot as text, e.g. for the clipboard.
 */
public class CarDataStringWriter extends CarDataWriter {

    private final StringBuilder text = new StringBuilder();

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void open() {
        // Clearing first lets the same writer be reopened for a new snapshot without keeping the
        // old lines.
        text.setLength(0);
        text.append(header());
    }

    @Override
    public void writeLine(String... parts) {
        text.append(join(parts));
    }

    @Override
    public void close() {
    }

    /**
     * Before open() this is an empty string, since no header has been added yet.
     */
    public String getText() {
        return text.toString();
    }

    public static class Builder {
        private final CarDataStringWriter writer = new CarDataStringWriter();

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

        public CarDataStringWriter build() {
            return writer;
        }
    }
}
