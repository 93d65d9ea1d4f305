/*
 * Settings screen that shows the stored AppConfig values, lets the user edit them and writes them
 * back. onCreate applies the selected theme and builds radio buttons for every units set, UI theme
 * and font style. It then fills all inputs from the config. Each radio button id is its enum
 * ordinal plus a per-group offset, which lets readConfig check the stored value and lets
 * saveConfigAndReturn map the checked id back to a constant. Saving checks the log directory,
 * replaces empty text inputs with each key's default, saves the config and returns to the
 * dashboard.
 */
package pl.pw.btool.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.R;
import pl.pw.btool.ui.RangeFilter;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.ui.UiFontStyle;
import pl.pw.btool.ui.UiTheme;
import pl.pw.edek.interf.livedata.units.UnitsSet;

public class ActivityAppConfiguration extends AppCompatActivity {

    /**
     * Id offset for the units group: the UnitsSet constant with ordinal 1 gets id 2001. The three
     * ranges stay apart while each enum has fewer than 1000 constants.
     */
    private static final int UNITS_ID_PREF = 2000;

    private static final int THEMES_ID_PREF = 3000;

    private static final int FONT_STYLES_ID_PREF = 4000;


    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleHelper wraps the base context, so this screen's strings come from the language it
        // selects.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the views are created under the selected theme.
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_app_configuration);

        // Must run before readConfig, which checks buttons by the ids created here.
        setupIU();

        readConfig();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupIU() {
        Button ok = findViewById(R.id.btn_save_config);
        ok.setOnClickListener(v -> saveConfigAndReturn());

        RadioGroup unitsRg = findViewById(R.id.rg_units_set);
        for (UnitsSet unitsSet : UnitsSet.values()) {
            RadioButton rb = new RadioButton(this);
            rb.setText(unitsSet.name());
            rb.setId(UNITS_ID_PREF + unitsSet.ordinal());
            rb.setTextSize(18);
            unitsRg.addView(rb);
        }

        RadioGroup themesRg = findViewById(R.id.ui_theme_rg);
        for (UiTheme theme : UiTheme.values()) {
            RadioButton rb = new RadioButton(this);
            // Theme buttons show a localized string; units and font style buttons show the enum
            // name.
            rb.setText(getText(theme.getStringId()));
            rb.setId(THEMES_ID_PREF + theme.ordinal());
            rb.setTextSize(18);
            themesRg.addView(rb);
        }


        RadioGroup uiFontsRg = findViewById(R.id.ui_font_style_rg);
        for (UiFontStyle uiFontStyle : UiFontStyle.values()) {
            RadioButton rb = new RadioButton(this);
            rb.setText(uiFontStyle.name());
            rb.setId(FONT_STYLES_ID_PREF + uiFontStyle.ordinal());
            rb.setTextSize(18);
            uiFontsRg.addView(rb);
        }
    }

    private void readConfig() {
        AppConfig config = AppConfig.getInstance(this);
        EditText dirInput = findViewById(R.id.input_log_dir);
        dirInput.setText(config.getString(AppConfig.ConfigKey.APP_HOME_DIR));

        CheckBox commLoggingCb = findViewById(R.id.cb_comm_logging);
        commLoggingCb.setChecked(config.getBoolean(AppConfig.ConfigKey.COMM_LOG_ENABLED));

        CheckBox hideConfirmDlgCb = findViewById(R.id.cb_hide_log_confirm_dialog);
        hideConfirmDlgCb.setChecked(config.getBoolean(AppConfig.ConfigKey.LOG_HIDE_CONFIRM_DIALOG));

        CheckBox increaseTimeout = findViewById(R.id.cb_increase_timeout_for_faults_scan);
        increaseTimeout.setChecked(config.getBoolean(AppConfig.ConfigKey.INCREASED_FAULTS_SCAN_TIMEOUT));

        CheckBox autoSave = findViewById(R.id.cb_faults_report_auto_save);
        autoSave.setChecked(config.getBoolean(AppConfig.ConfigKey.FAULTS_REPORT_AUTO_SAVE));

        EditText decimalSepInput = findViewById(R.id.input_decimal_separator);
        decimalSepInput.setText(config.getString(AppConfig.ConfigKey.LOG_DEC_SEP));

        EditText colSepInput = findViewById(R.id.input_column_separator);
        // A stored tab is shown as the two characters backslash and t so it stays visible and
        // editable; saving turns it back into a tab.
        colSepInput.setText(config.getString(AppConfig.ConfigKey.LOG_COL_SEP).replace("\t", "\\t"));

        EditText decimalPlacesInput = findViewById(R.id.input_decimal_places);
        decimalPlacesInput.setText(String.valueOf(config.getInt(AppConfig.ConfigKey.LOG_DEC_PLACES)));
        // Limits the decimal places input to the range 0 to 9.
        decimalPlacesInput.setFilters(new InputFilter[]{new RangeFilter(0.0, 9.0)});

        EditText loggingIntervalInput = findViewById(R.id.input_logging_interval);
        // The interval is stored in milliseconds and shown in seconds: 1500 is shown as 1.5.
        loggingIntervalInput.setText(String.valueOf((double) config.getInt(AppConfig.ConfigKey.LOG_INTERVAL_MS) / 1000.0));

        RadioGroup unitsRg = findViewById(R.id.rg_units_set);
        // When the lookup gives null, no units button is checked and saving falls back to the
        // default.
        UnitsSet unitsSet = UnitsSet.ofNullable(config.getString(AppConfig.ConfigKey.UNITS_SET_ID));
        if (unitsSet != null) {
            unitsRg.check(UNITS_ID_PREF + unitsSet.ordinal());
        }

        RadioGroup themesRg = findViewById(R.id.ui_theme_rg);
        UiTheme uiTheme = UiTheme.ofNullable(config.getString(AppConfig.ConfigKey.UI_THEME));
        if (uiTheme != null) {
            themesRg.check(THEMES_ID_PREF + uiTheme.ordinal());
        }

        RadioGroup uiFontsRg = findViewById(R.id.ui_font_style_rg);
        UiFontStyle uiFontStyle = UiFontStyle.ofNullable(config.getString(AppConfig.ConfigKey.UI_FONT_STYLE));
        if (uiFontStyle != null) {
            uiFontsRg.check(FONT_STYLES_ID_PREF + uiFontStyle.ordinal());
        }
    }

    private void saveConfigAndReturn() {
        CheckBox commLoggingCb = findViewById(R.id.cb_comm_logging);
        boolean commLogging = commLoggingCb.isChecked();

        CheckBox hideConfirmDlgCb = findViewById(R.id.cb_hide_log_confirm_dialog);
        boolean hideConfirmDlg = hideConfirmDlgCb.isChecked();

        CheckBox increaseTimeout = findViewById(R.id.cb_increase_timeout_for_faults_scan);
        boolean increaseTimeoutEnabled = increaseTimeout.isChecked();

        CheckBox autoSave = findViewById(R.id.cb_faults_report_auto_save);
        boolean autoSaveEnabled = autoSave.isChecked();

        EditText dirInput = findViewById(R.id.input_log_dir);
        String appDir = dirInput.getText().toString();

        // The directory is checked, and created if needed, only when communication logging is on;
        // a failure shows a message and aborts the whole save, so no setting is written.
        if (commLogging) {
            File logsDir = new File(appDir);
            boolean created = logsDir.exists() || logsDir.mkdirs();

            if (!created) {
                Toaster.toast(this, R.string.msg_cannot_create_dir);
                return;
            }
        }

        EditText decimalSepInput = findViewById(R.id.input_decimal_separator);
        String decimalSep = decimalSepInput.getText().toString();

        EditText colSepInput = findViewById(R.id.input_column_separator);
        // Reverses the display form: typing backslash followed by t stores a real tab character.
        String colSep = colSepInput.getText().toString().replace("\\t", "\t");

        EditText decimalPlacesInput = findViewById(R.id.input_decimal_places);
        String decimalPlaces = decimalPlacesInput.getText().toString();

        EditText loggingIntervalInput = findViewById(R.id.input_logging_interval);
        String loggingInterval = loggingIntervalInput.getText().toString();

        RadioGroup unitsRg = findViewById(R.id.rg_units_set);
        // getCheckedRadioButtonId() returns -1 when nothing is checked, giving a negative index;
        // units then fall back to EUR, the theme to Standard and the font style to M.
        int selectedUnitsIndx = unitsRg.getCheckedRadioButtonId() - UNITS_ID_PREF;
        UnitsSet units = selectedUnitsIndx < 0 ? UnitsSet.EUR : UnitsSet.values()[selectedUnitsIndx];

        RadioGroup themesRg = findViewById(R.id.ui_theme_rg);
        int selectedThemeIndx = themesRg.getCheckedRadioButtonId() - THEMES_ID_PREF;
        UiTheme theme = selectedThemeIndx < 0 ? UiTheme.Standard : UiTheme.values()[selectedThemeIndx];

        RadioGroup fontsRg = findViewById(R.id.ui_font_style_rg);
        int selectedFontSylesIndx = fontsRg.getCheckedRadioButtonId() - FONT_STYLES_ID_PREF;
        UiFontStyle fontStyle = selectedFontSylesIndx < 0 ? UiFontStyle.M : UiFontStyle.values()[selectedFontSylesIndx];

        AppConfig config = AppConfig.getInstance(this);
        // Empty text inputs are saved as the key's default value instead of an empty string.
        config.setValue(AppConfig.ConfigKey.APP_HOME_DIR, appDir.isEmpty() ? (String) AppConfig.ConfigKey.APP_HOME_DIR.defaultValue : appDir);
        config.setValue(AppConfig.ConfigKey.COMM_LOG_ENABLED, commLogging);

        config.setValue(AppConfig.ConfigKey.LOG_DEC_SEP, decimalSep.isEmpty() ? (String) AppConfig.ConfigKey.LOG_DEC_SEP.defaultValue : decimalSep);
        config.setValue(AppConfig.ConfigKey.LOG_COL_SEP, colSep.isEmpty() ? (String) AppConfig.ConfigKey.LOG_COL_SEP.defaultValue : colSep);

        config.setValue(AppConfig.ConfigKey.LOG_DEC_PLACES, decimalPlaces.isEmpty() ? (int) AppConfig.ConfigKey.LOG_DEC_PLACES.defaultValue : Integer.parseInt(decimalPlaces));
        // Seconds are turned into whole milliseconds, with the fraction cut off: 0.25 gives 250
        // and 1.0005 gives 1000.
        config.setValue(AppConfig.ConfigKey.LOG_INTERVAL_MS, loggingInterval.isEmpty() ? (int) AppConfig.ConfigKey.LOG_INTERVAL_MS.defaultValue : (int) (1000 * Double.parseDouble(loggingInterval)));

        config.setValue(AppConfig.ConfigKey.LOG_HIDE_CONFIRM_DIALOG, hideConfirmDlg);
        config.setValue(AppConfig.ConfigKey.INCREASED_FAULTS_SCAN_TIMEOUT, increaseTimeoutEnabled);
        config.setValue(AppConfig.ConfigKey.FAULTS_REPORT_AUTO_SAVE, autoSaveEnabled);

        config.setValue(AppConfig.ConfigKey.UNITS_SET_ID, units.name());

        config.setValue(AppConfig.ConfigKey.UI_THEME, theme.name());

        config.setValue(AppConfig.ConfigKey.UI_FONT_STYLE, fontStyle.name());
        // Runs after all setValue calls, so the settings are saved together.
        config.saveConfig();

        goToActivity(ActivityDashboard.class);
    }

    private void goToActivity(Class activity) {
        Intent intent = new Intent(getBaseContext(), activity);
        // REORDER_TO_FRONT brings an existing dashboard forward instead of stacking a new one, and
        // finish() then closes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Going back closes the screen without saving any edits.
        super.onBackPressed();
        finish();
    }
}
