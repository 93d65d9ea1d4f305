/*
 * A profile is a name plus a map from ConfigKey names to text, filled by put and read by get. Gson
 * stores and reads it through its fields, so the field names are the JSON keys of saved profiles.
 */
package pl.pw.btool.config;

import java.util.LinkedHashMap;
import java.util.Map;

import pl.pw.btool.config.AppConfig.ConfigKey;

/**
 * A named copy of the car and connection settings (values kept as text under their ConfigKey
 * names). Profiles are stored as a JSON list under CAR_CONN_PROFILES.
 */
public class CarConnectionProfile {

    /** The settings a profile holds, in the order they are shown. */
    static final ConfigKey[] KEYS = {
            ConfigKey.CAR_MODEL, ConfigKey.CAR_YEAR, ConfigKey.CAR_ENGINE,
            ConfigKey.CONNECTION_TYPE_ID, ConfigKey.ADAPTER_TYPE_ID, ConfigKey.PROTOCOL_TYPE_ID,
            ConfigKey.USB_DRIVER_TYPE_ID, ConfigKey.BT_ADAPTER_NAME, ConfigKey.BT_ADAPTER_MAC,
            ConfigKey.WIFI_ADAPTER_IP, ConfigKey.WIFI_ADAPTER_PORT, ConfigKey.ADAPTER_TIMEOUT,
            ConfigKey.ADAPTER_KWP_CUSTOM_WAKEUP, ConfigKey.ADAPTER_AVOID_TIMEOUTS,
            ConfigKey.ADAPTER_ELM_HW_FC, ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE};

    private String name;
    /**
     * Insertion order is kept, so toDetailedString lists entries in the order they were put.
     */
    private Map<String, String> settings = new LinkedHashMap<>();

    void put(ConfigKey key, Object value) {
        // Values are stored as text: Boolean true becomes "true", 35000 becomes "35000", and null
        // stays null.
        settings.put(key.name(), value == null ? null : value.toString());
    }

    String get(ConfigKey key) {
        // null when the key was never put.
        return settings.get(key.name());
    }

    String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * "name=X, CAR_MODEL=E90, CAR_YEAR=2008, ..." form.
     */
    public String toDetailedString() {
        // An unset name prints as "name=null".
        StringBuilder sb = new StringBuilder("name=").append(name);
        for (Map.Entry<String, String> e : settings.entrySet()) {
            sb.append(", ").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
