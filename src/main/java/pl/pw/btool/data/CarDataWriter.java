/*
 * Base for snapshot writers: subclasses decide where the text goes, while header() and join() fix
 * its layout. The subclasses' builders set the three protected fields before open().
 */
package pl.pw.btool.data;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.pw.btool.config.CarConnectionProfile;

/**
 * Writes a snapshot of car data: open() puts a header (app version, time, ECU name, connection
 * profile), then each writeLine() adds its parts joined as one line.
 */
public abstract class CarDataWriter implements Closeable {

    protected CarConnectionProfile carProfile;
    protected String ecuName;
    protected String appVersion;

    public abstract void open() throws LoggerException;

    public abstract void writeLine(String... parts) throws LoggerException;

    /**
     * The profile line is left out when there is no profile.
     */
    protected String header() {
        StringBuilder sb = new StringBuilder();
        // A null field prints as "null", because StringBuilder.append writes that for a null
        // string.
        sb.append(appVersion).append('\n');
        // Local wall-clock time, formatted with Locale.ROOT so the digits stay ASCII whatever the
        // UI language.
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())).append('\n');
        sb.append("ECU: ").append(ecuName).append('\n');
        if (carProfile != null) {
            sb.append(carProfile.toDetailedString()).append('\n');
        }
        // The trailing blank line separates the header from the data lines.
        return sb.append('\n').toString();
    }

    protected static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        // Parts are joined with no separator, so the caller supplies any spacing: ("RPM", ": ",
        // "800") gives "RPM: 800\n". A null part prints as "null".
        for (String part : parts) {
            sb.append(part);
        }
        return sb.append('\n').toString();
    }
}
