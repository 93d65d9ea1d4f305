/*
 * Keeps the app's settings in one shared instance. On the first read it loads every ConfigKey from
 * a single private SharedPreferences file into an in-memory map, and saveConfig writes that map
 * back. Each key's ConfigType picks the getter and putter to use, and string sets are stored as
 * JSON lists through Gson. The setters change only the map, so a change lasts only once saveConfig
 * runs, and each save also bumps CONFIG_VERSION. The locale-based separators and the log directory
 * are computed while the class loads, before ConfigKey reads them as defaults.
 */
package pl.pw.btool.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.pw.btool.ui.UiFontStyle;
import pl.pw.btool.ui.UiTheme;
import pl.pw.btool.utils.CollectionUtils;
import pl.pw.edek.Const;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.units.UnitsSet;

public class AppConfig {

    /**
     * Picks how loadConfig and saveConfig read and write a key; STR_SET values are kept in
     * preferences as a JSON string, not as a native string set.
     */
    public enum ConfigType {
        STR, INT, BOOL, STR_SET, SERIALIZABLE
    }

    /**
     * Name of the one preferences file that every key is read from and written to.
     */
    private final static String BTOOL_SETTINGS = "BTOOL_SETTINGS";
    /**
     * The first getInstance call creates the instance, and every later call returns it.
     */
    private static AppConfig instance = null;
    /**
     * Replaced on each getInstance call, so loads and saves use the Context passed most recently.
     */
    private static Context ctx;

    /**
     * Type token that lets Gson rebuild a List<String> despite erasure; string sets are written as
     * JSON arrays and read back through this list type.
     */
    private static Type GSON_STR_LIST_TYPE = new TypeToken<List<String>>() {
    }.getType();

    public static char COLUMN_SEPARATOR;

    static {
        // Decided once, when the class loads, from the default locale's country: a tab for PL and
        // a comma otherwise, so a later locale change has no effect.
        if (Locale.getDefault().getCountry().equalsIgnoreCase("PL")) {
            COLUMN_SEPARATOR = '\t';
        } else {
            COLUMN_SEPARATOR = ',';
        }
    }

    /**
     * Taken from the default locale when the class loads and used as the LOG_DEC_SEP default.
     */
    public static final char DECIMAL_SEPARATOR = new DecimalFormatSymbols(Locale.getDefault())
            .getDecimalSeparator();
    public static final String DEFAULT_LOGGING_DIR = getDefaultLoggingDir();

    /**
     * The selection of each of the four live-data tabs. It stands after the defaults above because
     * building it loads ConfigKey, whose defaults read them.
     */
    public static final ConfigKey[] LIVE_DATA_SELECTED_PARAMS = {ConfigKey.LIVE_DATA_SELECTED_PAR,
            ConfigKey.LIVE_DATA_SELECTED_PAR_2, ConfigKey.LIVE_DATA_SELECTED_PAR_3, ConfigKey.LIVE_DATA_SELECTED_PAR_4};

    private boolean loaded = false;
    private Gson gson = new Gson();

    /**
     * Builds <external storage>/btool/log, and falls back to a fixed path if the storage lookup
     * throws.
     */
    private static String getDefaultLoggingDir() {
        try {
            return Environment.getExternalStorageDirectory() + File.separator + "btool" + File.separator + "log";
        } catch (Exception e) {
            return "/storage/sdcard0/btool/log";
        }
    }

    /**
     * Creation runs under the class lock so two threads making the first call cannot build two
     * instances.
     */
    public static AppConfig getInstance(Context ctx) {
        synchronized (AppConfig.class) {
            if (instance == null)
                instance = new AppConfig();
        }
        AppConfig.ctx = ctx;
        return instance;
    }

    /**
     * After loadConfig it holds one entry per ConfigKey, as a String, Integer, Boolean or
     * Set<String>; the entry may be null where the default is null.
     */
    private Map<ConfigKey, Object> values = new HashMap<ConfigKey, Object>();

    @SuppressWarnings("unchecked")
    private void loadConfig() {
        // Runs its body once; later calls return at once, so the preferences file is read a single
        // time per instance.
        if (loaded)
            return;

        SharedPreferences prefs = ctx.getSharedPreferences(BTOOL_SETTINGS, Context.MODE_PRIVATE);

        for (ConfigKey item : ConfigKey.values()) {
            Object value;
            try {
                switch (item.type) {
                    case STR:
                        // Keys such as BT_ADAPTER_MAC have a null default, so a key never saved
                        // yields null here.
                        value = prefs.getString(item.name(), (String) item.defaultValue);
                        break;
                    case INT:
                        value = prefs.getInt(item.name(), (Integer) item.defaultValue);
                        break;
                    case BOOL:
                        value = prefs.getBoolean(item.name(), (Boolean) item.defaultValue);
                        break;
                    case STR_SET:
                        // A missing or blank entry gets a new LinkedHashSet filled from the
                        // default, which keeps the default's order; a stored list loses any
                        // duplicates in the set.
                        String str = prefs.getString(item.name(), null);
                        Set<String> strSet = new LinkedHashSet<String>();
                        if (StringUtils.isNotBlank(str))
                            strSet.addAll(gson.<List<String>>fromJson(str, GSON_STR_LIST_TYPE));
                        else
                            strSet.addAll((Set<String>) item.defaultValue);
                        value = strSet;
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported config type");
                }
            } catch (Exception e) {
                Log.e("Config", "Cannot load config entry", e);
                value = item.defaultValue;
            }
            // Null values are put too, so the getters can tell "loaded as null" from a wrong type.
            values.put(item, value);
        }
        loaded = true;
    }


    public void saveConfig() {
        // Does nothing before a load, so an empty map never overwrites the stored preferences.
        if (!loaded)
            return;

        // The bumped version is put into the map first, so it is written in the same commit as the
        // other values.
        incVersion();

        SharedPreferences prefs = ctx.getSharedPreferences(BTOOL_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (ConfigKey item : values.keySet()) {
            Object value = values.get(item);
            switch (item.type) {
                case STR:
                    editor.putString(item.name(), (String) value);
                    break;
                case INT:
                    editor.putInt(item.name(), (Integer) value);
                    break;
                case BOOL:
                    editor.putBoolean(item.name(), (Boolean) value);
                    break;
                case STR_SET:
                    // The LinkedHashSet is written as a JSON array in iteration order, the same
                    // form loadConfig parses back through GSON_STR_LIST_TYPE.
                    editor.putString(item.name(), gson.toJson(value));
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported config type");
            }
        }
        // commit writes synchronously and blocks until the file is updated.
        editor.commit();
    }

    private void incVersion() {
        int version = getInt(ConfigKey.CONFIG_VERSION);
        // Wraps before the increment: MAX_VALUE becomes 0 and then 1, so the stored version stays
        // positive; otherwise 5 becomes 6.
        if (version == Integer.MAX_VALUE)
            version = 0;
        setValue(ConfigKey.CONFIG_VERSION, ++version);
    }

    public int getVersion() {
        return getInt(ConfigKey.CONFIG_VERSION);
    }

    /**
     * Every typed getter follows the same steps: load if needed, return the null fallback (null,
     * -1 or false) for a null value before the type check, and throw IllegalArgumentException only
     * when a non-null value is asked for with the wrong type.
     */
    public String getString(ConfigKey cfgEntry) {
        loadConfig();
        Object value = values.get(cfgEntry);

        if (value == null)
            return null;
        if (cfgEntry.type != ConfigType.STR)
            throw new IllegalArgumentException("Wrong config type");

        return (String) value;
    }

    public int getInt(ConfigKey cfgEntry) {
        loadConfig();
        Object value = values.get(cfgEntry);

        // -1 also comes back for INT keys, since every INT key has a non-null default; it appears
        // only if a value in the map is null.
        if (value == null)
            return -1;
        if (cfgEntry.type != ConfigType.INT)
            throw new IllegalArgumentException("Wrong config type");

        return (Integer) value;
    }

    public boolean getBoolean(ConfigKey cfgEntry) {
        loadConfig();
        Object value = values.get(cfgEntry);

        if (value == null)
            return false;
        if (cfgEntry.type != ConfigType.BOOL)
            throw new IllegalArgumentException("Wrong config type");

        return (Boolean) value;
    }

    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(ConfigKey cfgEntry) {
        loadConfig();
        Object value = values.get(cfgEntry);

        if (value == null)
            return null;
        if (cfgEntry.type != ConfigType.STR_SET)
            throw new IllegalArgumentException("Wrong config type");

        // Returns the set held in the map, not a copy, so changes made to it are saved by the next
        // saveConfig.
        return (Set<String>) value;
    }

    /**
     * The car and connection settings in force now, as an unnamed profile.
     */
    public CarConnectionProfile getCurrentCarProfile() {
        loadConfig();
        CarConnectionProfile profile = new CarConnectionProfile();
        // Copies the current map value of each key in CarConnectionProfile.KEYS, which may be
        // null.
        for (ConfigKey key : CarConnectionProfile.KEYS) {
            profile.put(key, values.get(key));
        }
        return profile;
    }

    public AdapterProperties getAdapterProps() {
        // Each getBoolean triggers the lazy load, so this works before any other getter has been
        // called.
        return new AdapterProperties.Builder()
                .kwpCustomWakeup(getBoolean(ConfigKey.ADAPTER_KWP_CUSTOM_WAKEUP))
                .avoidTimeouts(getBoolean(ConfigKey.ADAPTER_AVOID_TIMEOUTS))
                .elmHardwareFlowControl(getBoolean(ConfigKey.ADAPTER_ELM_HW_FC))
                .build();
    }

    /**
     * None of the setValue overloads loads first; a value set before the first getter call is
     * replaced when that call loads from preferences.
     */
    public void setValue(ConfigKey cfgEntry, String value) {
        values.put(cfgEntry, value);
    }

    public void setValue(ConfigKey cfgEntry, int value) {
        values.put(cfgEntry, value);
    }

    public void setValue(ConfigKey cfgEntry, boolean value) {
        values.put(cfgEntry, value);
    }

    public void setValue(ConfigKey cfgEntry, Set<String> value) {
        values.put(cfgEntry, value);
    }

    /**
     * A constant's name() is its preferences key, so renaming a constant leaves its stored value
     * unread; the default's Java type must match the ConfigType, because loadConfig casts it.
     */
    public enum ConfigKey {
        // config
        CONFIG_VERSION(ConfigType.INT, 1),

        // config / comm logger
        APP_HOME_DIR(ConfigType.STR, DEFAULT_LOGGING_DIR),
        COMM_LOG_ENABLED(ConfigType.BOOL, false),
        LOG_DEC_PLACES(ConfigType.INT, 2),
        LOG_INTERVAL_MS(ConfigType.INT, 1000),
        LOG_HIDE_CONFIRM_DIALOG(ConfigType.BOOL, false),

        // licence
        LICENCE_NO(ConfigType.STR, ""),
        LICENCE_EXPIRATION(ConfigType.INT, -1),

        // last connections
        BT_ADAPTER_MAC(ConfigType.STR, null),
        BT_ADAPTER_NAME(ConfigType.STR, ""),
        WIFI_ADAPTER_IP(ConfigType.STR, "192.168.0.10"),
        WIFI_ADAPTER_PORT(ConfigType.INT, 35000),

        // last connection types etc
        CONNECTION_TYPE_ID(ConfigType.STR, ConnectionType.USB.name()),
        ADAPTER_TYPE_ID(ConfigType.STR, AdapterType.OBD_KDCAN.name()),
        PROTOCOL_TYPE_ID(ConfigType.STR, ProtocolType.DCAN.name()),
        USB_DRIVER_TYPE_ID(ConfigType.STR, UsbDriverType.Auto.name()),
        UNITS_SET_ID(ConfigType.STR, UnitsSet.EUR.name()),

        // logging column/decimal separators
        LOG_DEC_SEP(ConfigType.STR, String.valueOf(DECIMAL_SEPARATOR)),
        /**
         * Single-character strings taken from the separators that were computed when the class
         * loaded.
         */
        LOG_COL_SEP(ConfigType.STR, String.valueOf(COLUMN_SEPARATOR)),

        // auto mode
        ECU_NAME(ConfigType.STR, null),
        CAR_SERIES(ConfigType.STR, null),
        CAR_MODEL(ConfigType.STR, null),
        /**
         * A year of 0 is the value for "not set".
         */
        CAR_YEAR(ConfigType.INT, 0),
        CAR_ENGINE(ConfigType.STR, null),
        AUTOCONNECT(ConfigType.BOOL, false),
        AUTOCONNECT_START_VIEW_CLASS(ConfigType.STR, null),
        PERFORM_AUTOCONNECT(ConfigType.BOOL, false),
        DISABLE_BT_ON_QUIT(ConfigType.BOOL, false),

        // fault memory
        INCREASED_FAULTS_SCAN_TIMEOUT(ConfigType.BOOL, false),
        FAULTS_REPORT_AUTO_SAVE(ConfigType.BOOL, false),

        // ui style
        UI_THEME(ConfigType.STR, UiTheme.Standard.name()),
        UI_FONT_STYLE(ConfigType.STR, UiFontStyle.M.name()),

        // panels settings
        LIVE_DATA_SELECTED_PAR(ConfigType.STR_SET, CollectionUtils.asOrderedStringSet(
                MotorEcu.LiveDataRequest.BatteryVoltage,
                MotorEcu.LiveDataRequest.CoolantTemperature,
                MotorEcu.LiveDataRequest.AirMassActual,
                MotorEcu.LiveDataRequest.AirMassKgh,
                MotorEcu.LiveDataRequest.BoostPressureActual,
                MotorEcu.LiveDataRequest.ExhaustGasTempCat1,
                MotorEcu.LiveDataRequest.ExhaustGasTempCat2,
                MotorEcu.LiveDataRequest.DpfAshMass,
                MotorEcu.LiveDataRequest.DpfSootMass,
                MotorEcu.LiveDataRequest.NOxSulphurMass,
                MotorEcu.LiveDataRequest.RailPressureActual,
                MotorEcu.LiveDataRequest.RailPressureHpa1,
                MotorEcu.LiveDataRequest.Lambda1,
                MotorEcu.LiveDataRequest.Lambda2,
                MotorEcu.LiveDataRequest.AirAmbientTemperature,
                MotorEcu.LiveDataRequest.AirIntakeTemperature)),
        /**
         * Tabs 2 to 4 start with an empty ordered set, unlike the first tab's preset list.
         */
        LIVE_DATA_SELECTED_PAR_2(ConfigType.STR_SET, CollectionUtils.asOrderedStringSet()),
        LIVE_DATA_SELECTED_PAR_3(ConfigType.STR_SET, CollectionUtils.asOrderedStringSet()),
        LIVE_DATA_SELECTED_PAR_4(ConfigType.STR_SET, CollectionUtils.asOrderedStringSet()),
        LIVE_DATA_TWO_COLUMN_VIEW(ConfigType.BOOL, false),
        INJECTORS_SELECTED_PAR(ConfigType.STR_SET, CollectionUtils.asOrderedStringSet(
                MotorEcu.LiveDataRequest.Rpm,
                MotorEcu.LiveDataRequest.CoolantTemperature)),
        DPF_MON_SELECTED_PAR(ConfigType.STR_SET, CollectionUtils.asOrderedStringSet(
                MotorEcu.LiveDataRequest.CoolantTemperature,
                MotorEcu.LiveDataRequest.ExhaustGasTempCat1,
                MotorEcu.LiveDataRequest.DpfAshMass,
                MotorEcu.LiveDataRequest.DpfSootMass,
                MotorEcu.LiveDataRequest.DpfRegenerationRequested,
                MotorEcu.LiveDataRequest.DpfRegenerationActive)),
        NOX_MON_SELECTED_PAR(ConfigType.STR_SET, CollectionUtils.asOrderedStringSet(
                MotorEcu.LiveDataRequest.CoolantTemperature,
                MotorEcu.LiveDataRequest.ExhaustGasTempCat1,
                MotorEcu.LiveDataRequest.Lambda1,
                MotorEcu.LiveDataRequest.Lambda2,
                MotorEcu.LiveDataRequest.NOxSulphurMass,
                MotorEcu.LiveDataRequest.OperatingMode)),
        ACTUAL_EXPECTED_SELECTED_PAR(ConfigType.STR_SET, CollectionUtils.asOrderedStringSet(
                MotorEcu.LiveDataRequest.Rpm,
                MotorEcu.LiveDataRequest.CoolantTemperature,
                MotorEcu.LiveDataRequest.AirMassActual,
                MotorEcu.LiveDataRequest.BoostPressureActual,
                MotorEcu.LiveDataRequest.RailPressureActual,
                MotorEcu.LiveDataRequest.OilPressureActual)),

        // adapter config
        ADAPTER_KWP_CUSTOM_WAKEUP(ConfigType.BOOL, false),
        ADAPTER_AVOID_TIMEOUTS(ConfigType.BOOL, false),
        ADAPTER_ELM_HW_FC(ConfigType.BOOL, false),
        ADAPTER_LIVE_DATA_BLOCK_MODE(ConfigType.BOOL, false),
        ADAPTER_TIMEOUT(ConfigType.INT, Const.ADAPTER_TIMEOUT_STANDARD),

        // car connection profiles
        CAR_CONN_PROFILES(ConfigType.STR, null);

        /**
         * The loaders and savers read these public fields directly.
         */
        public ConfigType type;
        public Object defaultValue;

        private ConfigKey(ConfigType type, Object defaultValue) {
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }
}
