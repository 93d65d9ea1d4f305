/*
 * Runs once at process start to prepare shared settings before any screen reads them. It stores
 * the app's external files directory as the home directory, passes the stored units and the
 * current locale to EdekConfig, and sets up file logging from the stored settings. The home
 * directory is set up first because the logger takes its directory from that same setting.
 */
package pl.pw.btool;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import java.io.File;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.edek.config.EdekConfig;
import pl.pw.edek.interf.livedata.units.UnitsSet;

public class BtoolApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();
        setupAppHomeDir();

        AppConfig config = AppConfig.getInstance(context);
        EdekConfig.getInstance().setUnits(UnitsSet.ofNullable(config.getString(AppConfig.ConfigKey.UNITS_SET_ID)));
        EdekConfig.getInstance().setLocale(LocaleHelper.getLocale(this));
        Log4jHelper.setFileLogEnabled(config.getBoolean(AppConfig.ConfigKey.COMM_LOG_ENABLED));
        Log4jHelper.setLogDir(config.getString(AppConfig.ConfigKey.APP_HOME_DIR));
        Log4jHelper.setSecret(context.getPackageName());
        try {
            // A logger setup failure is only logged, so startup continues without file logging.
            Log4jHelper.configureLog4j();
        } catch (Exception e) {
            Log.e("BimmerToolApplication", "Cannot configure logger", e);
        }

        // This is set on every start, so auto-connect is requested again after each launch
        // whatever its earlier value.
        config.setValue(AppConfig.ConfigKey.PERFORM_AUTOCONNECT, true);
    }

    private void setupAppHomeDir() {
        File extFilesDir = getExternalFilesDir(null);
        if (extFilesDir == null) {
            Log.e("BimmerToolApplication", "Cannot setup app directory. getExternalFilesDir is null");
            return;
        }
        AppConfig config = AppConfig.getInstance(this);
        String selectedDir = config.getString(AppConfig.ConfigKey.APP_HOME_DIR);
        String appFilesDir = extFilesDir.getAbsolutePath();
        // The config is saved only when the path has changed. When no external directory is
        // available, the method returns early and the stored value stays as it was.
        if (!appFilesDir.equals(selectedDir)) {
            config.setValue(AppConfig.ConfigKey.APP_HOME_DIR, appFilesDir);
            config.saveConfig();
        }
    }

}
