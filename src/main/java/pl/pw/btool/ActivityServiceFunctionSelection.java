/*
 * Lists the service functions of the module ECU held in AppContext, one button per function the
 * ECU provides. With no module ECU it returns to module selection.
 */
package pl.pw.btool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.edek.interf.ecu.Ecu;

/**
 * Lists the service functions of the selected module's ECU; a tap runs one in
 * ActivityServiceFunctionRun.
 */
public class ActivityServiceFunctionSelection extends AppCompatActivity {

    /**
     * Button ids are BTN_ID plus the JobRequestType ordinal.
     */
    private static final int BTN_ID = 1000;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSwitch.applySelectedTheme(this);
        setContentView(R.layout.activity_service_function_selection);
    }

    /**
     * Rebuilt on every resume: another module may have been selected meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppContext appCtx = AppContext.getInstance();
        Ecu ecu = appCtx.getSelectedModuleEcu();
        // Without a connected module there is nothing to list; finish() takes this screen off the
        // back stack.
        if (ecu == null) {
            Intent intent = new Intent(getBaseContext(), ActivityModuleSelection.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return;
        }

        LinearLayout functions = findViewById(R.id.ll_functions);
        // Cleared first because the list is rebuilt on every resume; otherwise the buttons would
        // be duplicated.
        functions.removeAllViews();
        for (Ecu.JobRequestType type : Ecu.JobRequestType.values()) {
            // A null function means this ECU does not offer that job type, so no button is added
            // for it.
            if (ecu.getServiceFunction(type) == null) {
                continue;
            }
            Button btn = new Button(this);
            btn.setId(BTN_ID + type.ordinal());
            btn.setText(type.getName());
            // A new run screen each time: it reads the function from its own intent.
            btn.setOnClickListener(v -> startActivity(new Intent(getBaseContext(), ActivityServiceFunctionRun.class)
                    .putExtra(ActivityServiceFunctionRun.FUNCTION_REQ_TYPE, type.name())));
            functions.addView(btn);
        }

        // Shows the module short name, then " > ", then the ECU class name.
        String path = ecu.getEcuType().getShortName() + " > " + ecu.getClass().getSimpleName();
        // No children means no function matched.
        if (functions.getChildCount() == 0) {
            path = path + "\n" + getString(R.string.msg_no_service_functions);
        }
        ((TextView) findViewById(R.id.tv_path)).setText(path);
    }
}
