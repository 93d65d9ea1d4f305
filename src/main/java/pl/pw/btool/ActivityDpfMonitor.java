/*
 * Adds the selected DPF values through the default row setup, plus two confirmed jobs that request
 * or cancel a regeneration. One more job at start shows the mileage of the last regeneration as
 * the status line.
 */
package pl.pw.btool;

import pl.pw.btool.config.AppConfig;
import pl.pw.edek.interf.DpfStatusJobResult;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * DPF monitor: the selected DPF values, the mileage of the last regeneration, and the
 * regeneration request and its cancelling.
 */
public class ActivityDpfMonitor extends ActivityLiveDataMonitor {

    @Override
    protected void setupMonitor() {
        super.setupMonitor();
        // Each job's JobResult becomes the success or failure text that is toasted after the job.
        setupButton(R.id.btn_monitor_action1, R.string.btn_dpf_regen_request,
                () -> confirmJob(ecu -> resultText(ecu.dpfRegenRequest())));
        setupButton(R.id.btn_monitor_action2, R.string.btn_dpf_regen_cancel,
                () -> confirmJob(ecu -> resultText(ecu.dpfRegenCancelRequest())));
        // Without an engine no status job is queued, since runJob would only toast the connect
        // message.
        if (ecu() != null) {
            runJob(this::readStatus);
        }
    }

    private String readStatus(MotorEcu ecu) throws Exception {
        LiveDataResponse mileage = ((DpfStatusJobResult) ecu.dpfStatus()).getLastRegMileage();
        setStatus(getString(R.string.lbl_dpf_last_regen_mileage, mileage.getValue(), mileage.getUnit()));
        // Null means no toast, because the mileage reaches the user through the status line
        // instead.
        return null;
    }

    @Override
    protected AppConfig.ConfigKey getSelectionKey() {
        return AppConfig.ConfigKey.DPF_MON_SELECTED_PAR;
    }

    @Override
    protected String getFileName() {
        return "dpf-monitor";
    }
}
