/*
 * Shows the code activation tab full-screen, in the locale and theme the user chose.
 */
package pl.pw.btool;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.subscription.CodeActivationTab;
import pl.pw.btool.ui.ThemeSwitch;

/**
 * Licence activation, opened from the dashboard (upgrade panel, menu) and from the connection gate.
 * It hosts the code activation tab, which checks the licence with the licence server and closes
 * this screen when the licence is valid.
 */
public class ActivityAppActivationMain extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes every resource lookup of this screen use the chosen
        // locale.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before the fragment adds any view, since views take their look from the
        // theme in force when they are made.
        ThemeSwitch.applySelectedTheme(this);
        // A recreated screen gets its tab back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CodeActivationTab()).commit();
        }
    }
}
