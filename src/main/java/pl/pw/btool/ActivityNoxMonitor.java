/*
 * Adds NOx regeneration start and end actions, each behind a confirmation, to the live-data
 * monitor. When an engine ECU is present it reads the NOx status once at setup. It also names the
 * monitor's selection preference and its file base name.
 */
package pl.pw.btool;

import pl.pw.btool.config.AppConfig;
import pl.pw.edek.interf.NoxStatusJobResult;
import pl.pw.edek.interf.ecu.MotorEcu;

/**
 * NOx monitor of a lean-burn petrol engine: the selected NOx values, the desulphurisation and
 * catalyst status, and the NOx regeneration request and its end.
 */
public class ActivityNoxMonitor extends ActivityLiveDataMonitor {

    @Override
    protected void setupMonitor() {
        super.setupMonitor();
        setupButton(R.id.btn_monitor_action1, R.string.btn_nox_regen_request,
                () -> confirmJob(ecu -> resultText(ecu.noxRegenRequest())));
        setupButton(R.id.btn_monitor_action2, R.string.btn_nox_regen_end,
                () -> confirmJob(ecu -> resultText(ecu.noxRegenEndRequest())));
        // The status job runs only when an engine ECU is available.
        if (ecu() != null) {
            runJob(this::readStatus);
        }
    }

    private String readStatus(MotorEcu ecu) throws Exception {
        NoxStatusJobResult status = (NoxStatusJobResult) ecu.noxStatus();
        setStatus(getString(R.string.lbl_nox_status, status.getDesulphurizationStatus().getValue(),
                status.getCatalystStatus().getValue()));
        // The status goes to setStatus, so there is no result text to return.
        return null;
    }

    @Override
    protected AppConfig.ConfigKey getSelectionKey() {
        return AppConfig.ConfigKey.NOX_MON_SELECTED_PAR;
    }

    @Override
    protected String getFileName() {
        return "nox-monitor";
    }
}
