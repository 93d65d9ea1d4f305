/*
 * Lets the user pick the car model, model year and engine from three spinners preset from the
 * stored configuration. Saving stores the choices as names and a year, opens the connection
 * settings and closes this screen.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.Calendar;

import pl.pw.btool.config.ActivityConnectionSettings;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.AppConfig.ConfigKey;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.edek.adapter.protocol.ProtocolType;
import pl.pw.edek.car.CarEngine;
import pl.pw.edek.car.CarModel;

/**
 * Car selection: model, model year and engine (AUTODETECT leaves the engine to the engine ECU's
 * identification). Saving goes on to the connection settings.
 */
public class ActivityCar extends AppCompatActivity {

    /** Model years offered: from the oldest protocol's first year up to this year, newest first. */
    private final Integer[] years = new Integer[Calendar.getInstance().get(Calendar.YEAR) - ProtocolType.DS2.getFromModelYear() + 1];

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_car);

        // Fills the years newest first. With current year Y and first year F, index 0 holds Y and
        // the last index, Y−F, holds F.
        for (int i = 0; i < years.length; i++) {
            years[i] = years.length - 1 - i + ProtocolType.DS2.getFromModelYear();
        }
        AppConfig config = AppConfig.getInstance(this);
        // A stored name that is missing or matches no choice gives null, which the spinner helper
        // turns into the first item.
        spinner(R.id.sp_car_model, CarModel.values(), CarModel.ofNullable(config.getString(ConfigKey.CAR_MODEL)));
        spinner(R.id.sp_car_year, years, config.getInt(ConfigKey.CAR_YEAR));
        spinner(R.id.sp_car_engine, CarEngine.values(), CarEngine.ofNullable(config.getString(ConfigKey.CAR_ENGINE)));
        findViewById(R.id.btn_car_save).setOnClickListener(v -> saveCar());
    }

    private void spinner(int id, Object[] items, Object selected) {
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findViewById(id);
        spinner.setAdapter(adapter);
        // indexOf gives −1 for a value not in the list. That is raised to 0, so the first item
        // (for years, the newest) is selected.
        spinner.setSelection(Math.max(0, Arrays.asList(items).indexOf(selected)));
    }

    private Object selected(int id) {
        return ((Spinner) findViewById(id)).getSelectedItem();
    }

    private void saveCar() {
        AppConfig config = AppConfig.getInstance(this);
        // Enum names are stored, which is how the ofNullable lookups in onCreate read them back.
        config.setValue(ConfigKey.CAR_MODEL, ((CarModel) selected(R.id.sp_car_model)).name());
        config.setValue(ConfigKey.CAR_YEAR, (Integer) selected(R.id.sp_car_year));
        config.setValue(ConfigKey.CAR_ENGINE, ((CarEngine) selected(R.id.sp_car_engine)).name());
        config.saveConfig();
        startActivity(new Intent(this, ActivityConnectionSettings.class));
        // Finishing removes this screen from the back stack, so going back from the connection
        // settings does not return here.
        finish();
    }
}
