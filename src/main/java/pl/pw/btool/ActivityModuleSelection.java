/*
 * Lists the car's modules as buttons and connects the one that is tapped. A tap stores the module
 * in AppContext, clears any earlier module ECU and opens ActivityConnection. When this screen
 * resumes after that attempt, it moves on to the service function list only if AppContext now
 * holds an ECU of the chosen type; otherwise it shows an error.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pl.pw.btool.config.ActivityConnection;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

/**
 * First step of the service functions: the chosen module is selected in AppContext and
 * connected by ActivityConnection (CONNECT_ECU); once it is connected, its functions are listed.
 */
public class ActivityModuleSelection extends AppCompatActivity {

    /**
     * Button ids are BTN_ID plus the EcuType ordinal, so each module has its own id.
     */
    private static final int BTN_ID = 1000;

    /** Set while ActivityConnection connects the chosen module. */
    private boolean connecting;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_module_selection);

        LinearLayout modules = findViewById(R.id.ll_modules);
        // ActivityConnection connects a DS2 module over DS2, so modules of both kinds are offered.
        for (EcuType type : ActivityTroubleCodes.getCarModules(this, null)) {
            Button btn = new Button(this);
            btn.setId(BTN_ID + type.ordinal());
            btn.setText(type.getShortName() + " - " + type.getDescription());
            btn.setOnClickListener(v -> connect(type));
            modules.addView(btn);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the resume that follows a connect attempt acts; other resumes leave the screen as
        // it is.
        if (!connecting) {
            return;
        }
        // Cleared first, so a later resume does not evaluate the same attempt again.
        connecting = false;
        AppContext appCtx = AppContext.getInstance();
        Ecu ecu = appCtx.getSelectedModuleEcu();
        // The type check rejects an ECU left for a different module than the one last tapped.
        if (ecu != null && ecu.getEcuType() == appCtx.getSelectedModule()) {
            Intent intent = new Intent(getBaseContext(), ActivityServiceFunctionSelection.class);
            // An existing function-selection screen is brought forward instead of a second one
            // being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            ((TextView) findViewById(R.id.tv_status)).setText(R.string.msg_cannot_connect_module);
        }
    }

    private void connect(EcuType type) {
        AppContext appCtx = AppContext.getInstance();
        appCtx.setSelectedModule(type);
        // Cleared so that an ECU from an earlier connection cannot satisfy the check in onResume.
        appCtx.setSelectedModuleEcu(null);
        ((TextView) findViewById(R.id.tv_status)).setText("");
        connecting = true;
        Intent intent = new Intent(getBaseContext(), ActivityConnection.class);
        intent.putExtra(ActivityConnection.PARAM_CONNECT_MODE, ActivityConnection.ConnectMode.CONNECT_ECU.name());
        startActivity(intent);
    }
}
