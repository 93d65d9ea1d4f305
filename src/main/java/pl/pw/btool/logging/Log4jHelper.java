/*
 * Static facade: getLogger hands out log4j loggers, setFileLogEnabled and setLogDir record
 * settings, and configureLog4j applies those settings to the root logger. The setters take effect
 * only through a later configureLog4j call, which can be repeated to switch the file log on or
 * off.
 */
package pl.pw.btool.logging;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.varia.NullAppender;

/**
 * log4j 1.2 set-up of the app. Loggers may be taken before configureLog4j runs (static fields);
 * they write nowhere until it has run. With the file log enabled everything goes to
 * "<log dir>/btool-app.log", the file the problem report attaches.
 */
public class Log4jHelper {

    private static final String LOG_FILE_NAME = "btool-app.log";

    private static boolean fileLogEnabled;
    private static String logDir;

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    public static Logger getLogger(Class<?> cls) {
        return Logger.getLogger(cls);
    }

    public static void setFileLogEnabled(boolean enabled) {
        fileLogEnabled = enabled;
    }

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    /** The application passes its package name; nothing in the app's code tells of a use for it. */
    public static void setSecret(String value) {
    }

    public static void configureLog4j() throws IOException {
        // Resetting removes the appenders of earlier calls, so repeated calls do not duplicate
        // output.
        LogManager.resetConfiguration();
        Logger root = Logger.getRootLogger();
        // INFO and above only; debug messages are dropped.
        root.setLevel(Level.INFO);
        // Without a directory the file log stays off even when it is enabled.
        if (fileLogEnabled && logDir != null) {
            new File(logDir).mkdirs();
            RollingFileAppender fileAppender = new RollingFileAppender(
                    new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] %c: %m%n"),
                    logDir + File.separator + LOG_FILE_NAME, true);
            fileAppender.setMaxFileSize("2MB");
            // At 2 MB the file rolls over into a single backup, so the two files together hold
            // about 4 MB at most.
            fileAppender.setMaxBackupIndex(1);
            root.addAppender(fileAppender);
        } else {
            // An appender that discards every event, so the root logger has an appender and log4j
            // does not warn that none is configured.
            root.addAppender(new NullAppender());
        }
    }
}
