/*
 * Edits the connection settings kept in AppConfig, and the saved profiles that are named copies of
 * them. onResume reloads every field from AppConfig, and saveSettings writes them back.
 * saveSettings runs before saving a profile or connecting, so both see what is on screen. Choosing
 * a profile writes its values into AppConfig and redraws the fields. The static helpers match,
 * store and apply profiles for other classes as well.
 */
package pl.pw.btool.config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import pl.pw.btool.R;
import pl.pw.btool.config.ActivityConnection.ConnectMode;
import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.btool.config.AppConfig.ConfigType;
import pl.pw.btool.config.ConnectTask.ConnectStatus;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.utils.AppPermissionsHelper;
import pl.pw.edek.adapter.AdapterType;
import pl.pw.edek.adapter.protocol.ProtocolType;

/**
 * Connection settings and the saved car connection profiles (the JSON list under
 * CAR_CONN_PROFILES, newest first); starts a connection with them.
 */
public class ActivityConnectionSettings extends AppCompatActivity {

    /**
     * Request code sent with the Bluetooth permission request made in onCreate.
     */
    private static final int BT_PERM_REQ_ID = 1;

    /**
     * Shared by saveCarConnectionProfile to write the whole profile list back as one JSON string.
     */
    private static final Gson GSON = new Gson();

    /** Bonded Bluetooth devices offered, the saved one first: {name, address}. */
    private final List<String[]> btDevices = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity's resources are read through the context that LocaleHelper returns, so this
        // must happen before onCreate inflates anything.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the layout inflates with it.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_connection_settings);

        // Labels are placed by ordinal, so a spinner position equals the index into
        // ConnectionType.values(). saveSettings and select both rely on this.
        String[] connTypes = new String[ConnectionType.values().length];
        for (ConnectionType type : ConnectionType.values()) {
            connTypes[type.ordinal()] = type.description;
        }
        spinner(R.id.sp_conn_type, connTypes);
        spinner(R.id.sp_adapter_type, AdapterType.values());
        spinner(R.id.sp_protocol_type, ProtocolType.values());
        // Runs only in onCreate, from the intent that started this screen; a new failure needs a
        // new launch to show.
        showStatus();
        findViewById(R.id.btn_profile_save).setOnClickListener(v -> saveProfile());
        findViewById(R.id.btn_connect).setOnClickListener(v -> connect());
        // Until the permission is granted, showSettings lists only the saved device; bonded
        // devices appear on the next onResume after the grant.
        if (!AppPermissionsHelper.isBluetoothConnectGranted(this)) {
            AppPermissionsHelper.requestBluetoothPermissions(this, BT_PERM_REQ_ID);
        }
    }

    @Override
    protected void onResume() {
        // Every return to this screen rebuilds all fields and the profile list from stored config,
        // discarding unsaved edits.
        super.onResume();
        showSettings();
        showProfiles();
    }

    /**
     * Each call installs a new adapter, which resets the spinner to position 0; select must come
     * after it, not before.
     */
    private Spinner spinner(int id, Object[] items) {
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findViewById(id);
        spinner.setAdapter(adapter);
        return spinner;
    }

    private void select(int id, Object[] values, Object value) {
        ((Spinner) findViewById(id)).setSelection(Math.max(0, Arrays.asList(values).indexOf(value)));
    }

    private int selected(int id) {
        // -1 when the spinner has no selection, which happens when it has no items.
        return ((Spinner) findViewById(id)).getSelectedItemPosition();
    }

    private String text(int id) {
        // Trimmed, so a name or IP made only of spaces counts as blank.
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    /** The reason of a failed connection, when ActivityConnection sent one. */
    private void showStatus() {
        // EnumUtils.getEnum yields null for a missing or unknown name, and the status line is then
        // hidden. Any status other than the three named ones gets the general failure text.
        ConnectStatus status = EnumUtils.getEnum(ConnectStatus.class,
                getIntent().getStringExtra(ActivityConnection.PARAM_CONNECTION_STATUS));
        TextView statusTv = findViewById(R.id.tv_conn_status);
        statusTv.setVisibility(status == null ? View.GONE : View.VISIBLE);
        if (status == ConnectStatus.BT_NO_DEVICE) {
            statusTv.setText(R.string.msg_conn_status_bt_no_device);
        } else if (status == ConnectStatus.BT_SOCKET_CONNECTION_FAILURE) {
            statusTv.setText(R.string.msg_conn_status_bt_socket);
        } else if (status == ConnectStatus.CONNECTION_FAILURE_ECU_ERROR) {
            statusTv.setText(R.string.msg_conn_status_ecu_error);
        } else {
            statusTv.setText(R.string.msg_conn_status_failure);
        }
    }

    private void showSettings() {
        // Every field is loaded from AppConfig here, which is why choosing a profile writes it to
        // config first and then calls this.
        AppConfig config = AppConfig.getInstance(this);
        select(R.id.sp_conn_type, ConnectionType.values(), ConnectionType.ofNullable(config.getString(ConfigKey.CONNECTION_TYPE_ID)));
        select(R.id.sp_adapter_type, AdapterType.values(), AdapterType.ofNullable(config.getString(ConfigKey.ADAPTER_TYPE_ID)));
        select(R.id.sp_protocol_type, ProtocolType.values(), ProtocolType.ofNullable(config.getString(ConfigKey.PROTOCOL_TYPE_ID)));
        ((EditText) findViewById(R.id.et_net_ip)).setText(config.getString(ConfigKey.WIFI_ADAPTER_IP));
        ((EditText) findViewById(R.id.et_net_port)).setText(String.valueOf(config.getInt(ConfigKey.WIFI_ADAPTER_PORT)));
        ((EditText) findViewById(R.id.et_adapter_timeout)).setText(String.valueOf(config.getInt(ConfigKey.ADAPTER_TIMEOUT)));
        ((CheckBox) findViewById(R.id.cb_kwp_custom_wakeup)).setChecked(config.getBoolean(ConfigKey.ADAPTER_KWP_CUSTOM_WAKEUP));
        ((CheckBox) findViewById(R.id.cb_avoid_timeouts)).setChecked(config.getBoolean(ConfigKey.ADAPTER_AVOID_TIMEOUTS));
        ((CheckBox) findViewById(R.id.cb_elm_hw_fc)).setChecked(config.getBoolean(ConfigKey.ADAPTER_ELM_HW_FC));

        // The list is rebuilt on each call, so repeated onResume calls do not pile up entries.
        btDevices.clear();
        String savedMac = config.getString(ConfigKey.BT_ADAPTER_MAC);
        // The saved device goes first even when it is no longer bonded or Bluetooth is off. The
        // rebuilt spinner sits on position 0, so it shows that device.
        if (savedMac != null) {
            btDevices.add(new String[]{config.getString(ConfigKey.BT_ADAPTER_NAME), savedMac});
        }
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // getBondedDevices needs the connect permission on newer Android versions, hence the
        // check; without it, only the saved device is listed.
        if (bluetooth != null && AppPermissionsHelper.isBluetoothConnectGranted(this)) {
            for (BluetoothDevice device : bluetooth.getBondedDevices()) {
                // A bonded device with the saved MAC is skipped so it is not listed twice. With no
                // saved MAC, equals(null) is false and all bonded devices are added.
                if (!device.getAddress().equals(savedMac)) {
                    btDevices.add(new String[]{device.getName(), device.getAddress()});
                }
            }
        }
        String[] labels = new String[btDevices.size()];
        for (int i = 0; i < labels.length; i++) {
            // Labels read "name (MAC)". A device without a name shows "null" there, since string
            // concatenation prints it.
            labels[i] = btDevices.get(i)[0] + " (" + btDevices.get(i)[1] + ")";
        }
        // Positions in this spinner match btDevices indices, which saveSettings uses to pick the
        // name and MAC.
        spinner(R.id.sp_bt_device, labels);
        ((EditText) findViewById(R.id.et_profile_name)).setText(getCurrentCarProfile(this).getName());
    }

    private void saveSettings() {
        // Spinner positions are turned back into enum names through values(), so the label arrays
        // must stay in values() order.
        AppConfig config = AppConfig.getInstance(this);
        config.setValue(ConfigKey.CONNECTION_TYPE_ID, ConnectionType.values()[selected(R.id.sp_conn_type)].name());
        config.setValue(ConfigKey.ADAPTER_TYPE_ID, AdapterType.values()[selected(R.id.sp_adapter_type)].name());
        config.setValue(ConfigKey.PROTOCOL_TYPE_ID, ProtocolType.values()[selected(R.id.sp_protocol_type)].name());
        config.setValue(ConfigKey.WIFI_ADAPTER_IP, text(R.id.et_net_ip));
        // NumberUtils.toInt falls back to the stored value for blank or non-numeric text. Typing
        // "abc" as the port keeps the old port.
        config.setValue(ConfigKey.WIFI_ADAPTER_PORT, NumberUtils.toInt(text(R.id.et_net_port), config.getInt(ConfigKey.WIFI_ADAPTER_PORT)));
        config.setValue(ConfigKey.ADAPTER_TIMEOUT, NumberUtils.toInt(text(R.id.et_adapter_timeout), config.getInt(ConfigKey.ADAPTER_TIMEOUT)));
        config.setValue(ConfigKey.ADAPTER_KWP_CUSTOM_WAKEUP, ((CheckBox) findViewById(R.id.cb_kwp_custom_wakeup)).isChecked());
        config.setValue(ConfigKey.ADAPTER_AVOID_TIMEOUTS, ((CheckBox) findViewById(R.id.cb_avoid_timeouts)).isChecked());
        config.setValue(ConfigKey.ADAPTER_ELM_HW_FC, ((CheckBox) findViewById(R.id.cb_elm_hw_fc)).isChecked());
        // With an empty device list the position is -1, so the stored Bluetooth name and MAC stay
        // unchanged.
        int device = selected(R.id.sp_bt_device);
        if (device >= 0 && device < btDevices.size()) {
            config.setValue(ConfigKey.BT_ADAPTER_NAME, btDevices.get(device)[0]);
            config.setValue(ConfigKey.BT_ADAPTER_MAC, btDevices.get(device)[1]);
        }
        // All the setValue calls above take effect in storage only through this call.
        config.saveConfig();
    }

    /** Profile names, after an empty entry that chooses none; choosing one applies it. */
    private void showProfiles() {
        // The listener below captures this list. Position p in the spinner is profiles.get(p - 1),
        // because names[0] is the empty entry.
        List<CarConnectionProfile> profiles = savedProfiles(AppConfig.getInstance(this));
        String[] names = new String[profiles.size() + 1];
        names[0] = "";
        for (int i = 0; i < profiles.size(); i++) {
            names[i + 1] = profiles.get(i).getName();
        }
        spinner(R.id.sp_profile, names).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the empty entry, so the selection event that a new spinner adapter
                // fires on layout applies no profile.
                if (position > 0) {
                    updateConnectionSettings(ActivityConnectionSettings.this, profiles.get(position - 1));
                    // showSettings fills the name field from getCurrentCarProfile, which picks the
                    // first saved profile for the same car. The chosen profile's name is then put
                    // back, since it may differ.
                    showSettings();
                    ((EditText) findViewById(R.id.et_profile_name)).setText(profiles.get(position - 1).getName());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void saveProfile() {
        // Settings are stored first so getCurrentCarProfile reads what is on screen.
        saveSettings();
        CarConnectionProfile profile = getCurrentCarProfile(this);
        // A blank name field keeps the name getCurrentCarProfile gave, either a saved profile's
        // name or the "model year engine" text.
        if (StringUtils.isNotBlank(text(R.id.et_profile_name))) {
            profile.setName(text(R.id.et_profile_name));
        }
        // A profile of the same name is replaced; profiles with other names are kept, even for the
        // same car.
        saveCarConnectionProfile(this, profile);
        showProfiles();
    }

    /** Saves the settings and connects the car; a successful connection saves them as the named profile. */
    private void connect() {
        // ActivityConnection reads the connection settings from stored config, so they are saved
        // before it starts.
        saveSettings();
        Intent intent = new Intent(this, ActivityConnection.class)
                .putExtra(ActivityConnection.PARAM_CONNECT_MODE, ConnectMode.CONNECT_CAR.name());
        if (StringUtils.isNotBlank(text(R.id.et_profile_name))) {
            intent.putExtra(ActivityConnection.PARAM_CAR_PROFILE, text(R.id.et_profile_name));
        }
        startActivity(intent);
        // This screen is closed, so going back from ActivityConnection does not return here.
        finish();
    }

    /**
     * The settings in force, named after the saved profile of the same car (model, year, engine),
     * or else after the car.
     */
    public static CarConnectionProfile getCurrentCarProfile(Context ctx) {
        // The profile name starts as the car text. For example, model E90, year 2008 and engine
        // N47 give "E90 2008 N47", which the first saved profile with the same car text replaces.
        AppConfig config = AppConfig.getInstance(ctx);
        CarConnectionProfile profile = config.getCurrentCarProfile();
        profile.setName(car(profile));
        for (CarConnectionProfile saved : savedProfiles(config)) {
            if (car(profile).equals(car(saved))) {
                profile.setName(saved.getName());
                break;
            }
        }
        return profile;
    }

    /** Puts the profile first in the saved list, in place of one of the same name. */
    public static void saveCarConnectionProfile(Context ctx, CarConnectionProfile profile) {
        // The new list is built with this profile first, followed by the old ones in their order,
        // minus any of the same name.
        AppConfig config = AppConfig.getInstance(ctx);
        List<CarConnectionProfile> profiles = new ArrayList<>();
        profiles.add(profile);
        for (CarConnectionProfile other : savedProfiles(config)) {
            // Objects.equals also matches two null names, so an unnamed profile replaces an
            // earlier unnamed one.
            if (!Objects.equals(other.getName(), profile.getName())) {
                profiles.add(other);
            }
        }
        config.setValue(ConfigKey.CAR_CONN_PROFILES, GSON.toJson(profiles));
        config.saveConfig();
    }

    /** Makes the profile's car and connection settings the current ones. */
    public static void updateConnectionSettings(Context ctx, CarConnectionProfile profile) {
        AppConfig config = AppConfig.getInstance(ctx);
        // Every key in KEYS is written, so a value the profile lacks resets that setting rather
        // than leaving it.
        for (ConfigKey key : CarConnectionProfile.KEYS) {
            String value = profile.get(key);
            if (key.type == ConfigType.INT) {
                // A missing or non-numeric INT value falls back to the key's own default, not to
                // the current setting.
                config.setValue(key, NumberUtils.toInt(value, (Integer) key.defaultValue));
            } else if (key.type == ConfigType.BOOL) {
                // Boolean.parseBoolean gives false for null or any text other than "true",
                // ignoring case.
                config.setValue(key, Boolean.parseBoolean(value));
            } else {
                config.setValue(key, value);
            }
        }
        config.saveConfig();
    }

    private static List<CarConnectionProfile> savedProfiles(AppConfig config) {
        // The JSON is parsed anew on each call, so changes to the returned list are not stored
        // unless written back.
        CarConnectionProfileManager manager = new CarConnectionProfileManager();
        manager.fromJson(config.getString(ConfigKey.CAR_CONN_PROFILES));
        return manager.getAll();
    }

    /** The car a profile is for: model, year and engine. */
    private static String car(CarConnectionProfile profile) {
        // Missing values print as "null". Two profiles lacking the same fields therefore still
        // count as the same car.
        return profile.get(ConfigKey.CAR_MODEL) + " " + profile.get(ConfigKey.CAR_YEAR) + " " + profile.get(ConfigKey.CAR_ENGINE);
    }
}
