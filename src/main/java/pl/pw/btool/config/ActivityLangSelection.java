/*
 * Screen for choosing the app language. onCreate fills an ordered map from index to a "label:code"
 * string and builds one radio button per entry, with id 1000 plus the index. It then checks the
 * button whose code matches the language stored by LocaleHelper, or index 0 when none is stored.
 * On confirm, index 0 removes the stored language and any other index stores its code; the config
 * is then saved and the dashboard brought to the front.
 */
package pl.pw.btool.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.R;
import pl.pw.btool.ui.ThemeSwitch;

public class ActivityLangSelection extends AppCompatActivity {

    private static final int RB_ID_PREF = 1000;

    /**
     * Insertion order sets the button order, index 0 to 7; index 0 is the default entry.
     */
    private Map<Integer, String> languages = new LinkedHashMap<>();


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_lang_selection);

        // Each value is label, colon, code; split(":") gives the label at [0] and the code at [1].
        languages.put(0, getText(R.string.lang_default).toString() + ":xx");
        languages.put(1, getText(R.string.lang_pl).toString() + ":pl");
        languages.put(2, getText(R.string.lang_en).toString() + ":en");
        languages.put(3, getText(R.string.lang_de).toString() + ":de");
        languages.put(4, getText(R.string.lang_ru).toString() + ":ru");
        languages.put(5, getText(R.string.lang_hr).toString() + ":hr");
        languages.put(6, getText(R.string.lang_si).toString() + ":si");
        languages.put(7, getText(R.string.lang_cs).toString() + ":cs");

        setupIU();

        readConfig();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupIU() {
        Button ok = findViewById(R.id.btn_ok);
        ok.setOnClickListener(v -> saveConfigAndReturn());

        RadioGroup languagesRg = findViewById(R.id.rg_languages);
        for (Integer id : languages.keySet()) {
            String name = languages.get(id).split(":")[0];
            RadioButton rb = new RadioButton(this);
            rb.setText(name);
            rb.setId(RB_ID_PREF + id);
            rb.setTextSize(18);
            languagesRg.addView(rb);
        }

    }

    private void readConfig() {
        String selectedLanguage = LocaleHelper.getPersistedLang(this, null);

        RadioGroup languagesRg = findViewById(R.id.rg_languages);
        // With no stored language, the default button is checked.
        if (selectedLanguage == null || selectedLanguage.isEmpty()) {
            languagesRg.check(RB_ID_PREF);
        }
        for (Integer id : languages.keySet()) {
            String lang = languages.get(id).split(":")[1];
            if (lang.equals(selectedLanguage)) {
                languagesRg.check(RB_ID_PREF + id);
                break;
            }
        }
    }

    private void saveConfigAndReturn() {

        RadioGroup languagesRg = findViewById(R.id.rg_languages);
        // Maps the checked id back to a map index: button 1003 gives index 3, which holds code de.
        int selectedLangIndx = languagesRg.getCheckedRadioButtonId() - RB_ID_PREF;

        if (selectedLangIndx == 0) {
            // The default entry removes the stored language instead of storing its own code.
            LocaleHelper.removePersistedLang(this);
        } else {
            String lang = languages.get(selectedLangIndx).split(":")[1];
            LocaleHelper.persistLang(this, lang);
        }
        // A new config version makes the dashboard recreate itself, in the chosen language.
        AppConfig.getInstance(this).saveConfig();

        goToActivity(ActivityDashboard.class);
    }

    private void goToActivity(Class activity) {
        Intent intent = new Intent(getBaseContext(), activity);
        // REORDER_TO_FRONT brings an existing dashboard forward, and finish() closes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
