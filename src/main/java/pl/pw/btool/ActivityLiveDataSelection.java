/*
 * Builds one checkbox per parameter the engine supports (any non-hidden one when there is no
 * engine). Each box edits an ordered set of names that is first loaded from the stored selection.
 * Saving writes a copy of that set under the key passed in the intent and reopens the screen class
 * passed with it.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashSet;
import java.util.Set;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;

/**
 * Edits the live-data selection stored under the LD_SELECTION_CONFIG_KEY key: the parameters the
 * engine supports and that are not hidden, checked as stored. Saving stores the checked names in
 * their order (newly checked ones last; names this engine lacks are kept), then starts the
 * CALLING_ACTIVITY_KEY screen again, which finished itself to reread the selection.
 */
public class ActivityLiveDataSelection extends AppCompatActivity {

    private AppConfig.ConfigKey configKey;
    private Class<?> callingActivity;
    /**
     * A LinkedHashSet keeps the stored order. Checking adds at the end and unchecking removes, so
     * unchecking and rechecking a value moves it last.
     */
    private final Set<String> selection = new LinkedHashSet<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_live_data_selection);

        // Both extras are set by the live-data screen's selection menu entry.
        configKey = (AppConfig.ConfigKey) getIntent().getSerializableExtra("LD_SELECTION_CONFIG_KEY");
        callingActivity = (Class<?>) getIntent().getSerializableExtra("CALLING_ACTIVITY_KEY");
        AppConfig appCfg = AppConfig.getInstance(this);
        // Stored names that get no box below stay in the set and are saved again.
        selection.addAll(appCfg.getStringSet(configKey));

        MotorEcu ecu = AppContext.getInstance().getMotor();
        LinearLayout list = findViewById(R.id.ll_live_data_selection);
        for (LiveDataRequest param : LiveDataRequest.values()) {
            // The same test as ActivityLiveDataMonitor.isAvailable, so the list matches the values
            // that screen can show.
            if ((ecu == null || ecu.isSupported(param)) && !param.isHidden()) {
                CheckBox cb = new CheckBox(this);
                cb.setText(param.getName());
                // The set holds enum names, while the box shows the display name.
                cb.setChecked(selection.contains(param.name()));
                cb.setOnCheckedChangeListener((v, checked) -> {
                    if (checked) {
                        selection.add(param.name());
                    } else {
                        selection.remove(param.name());
                    }
                });
                list.addView(cb);
            }
        }

        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    private void save() {
        AppConfig appCfg = AppConfig.getInstance(this);
        // A copy is stored, so later edits to selection do not change the stored value.
        appCfg.setValue(configKey, new LinkedHashSet<>(selection));
        appCfg.saveConfig();

        Intent intent = new Intent(getBaseContext(), callingActivity);
        // The calling screen finished itself, so this starts a new one that reads the saved
        // selection.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
