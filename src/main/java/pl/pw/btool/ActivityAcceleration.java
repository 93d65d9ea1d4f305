/*
 * Times a standing start from VehicleSpeed readings. onReadSuccess passes each new speed response
 * to onSpeed, which moves the state from IDLE (after start) through WAIT_FOR_STANDSTILL to READY,
 * and back to IDLE when the target is reached. start runs on the UI thread and onSpeed on the
 * reading thread, so both are synchronized over the state, the target and the start time. Status
 * lines go through setStatus and appear with the display loop of the base screen.
 */
package pl.pw.btool;

import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import pl.pw.btool.calc.RefreshRateCalculator;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * Acceleration test: times a run from standstill to the target speed from the engine's
 * VehicleSpeed readings. Start arms it; the time runs from the last reading at standstill to the
 * first reading at or above the target, so its resolution is the reading interval, shown as
 * readings per second.
 */
public class ActivityAcceleration extends ActivityLiveDataMonitor {

    /**
     * IDLE ignores speeds, WAIT_FOR_STANDSTILL waits for a zero reading, and READY times the run
     * from the last zero reading.
     */
    private enum State { IDLE, WAIT_FOR_STANDSTILL, READY }

    private final RefreshRateCalculator rate = new RefreshRateCalculator();
    private State state = State.IDLE;
    private int targetSpeed;
    private long startMillis;
    /**
     * The last response passed on. It is compared by identity, so a response the reading thread
     * has not replaced is not handled twice.
     */
    private LiveDataResponse lastSpeed;

    @Override
    protected void setupMonitor() {
        for (LiveDataRequest request : Arrays.asList(LiveDataRequest.VehicleSpeed, LiveDataRequest.Rpm)) {
            if (isAvailable(request)) {
                addRow(request, null);
            }
        }
        EditText target = findViewById(R.id.et_accel_target_speed);
        target.setVisibility(View.VISIBLE);
        setupButton(R.id.btn_monitor_action1, R.string.btn_accel_start, () -> start(target.getText().toString()));
    }

    private synchronized void start(String target) {
        try {
            // Blank or non-numeric text falls to 0, which the check below rejects with the same
            // toast as a negative target.
            targetSpeed = Integer.parseInt(target.trim());
        } catch (NumberFormatException e) {
            targetSpeed = 0;
        }
        if (targetSpeed <= 0) {
            Toaster.toast(this, R.string.msg_incorrect_value);
            return;
        }
        state = State.WAIT_FOR_STANDSTILL;
        setStatus(getString(R.string.msg_accel_stop));
    }

    @Override
    protected void onReadSuccess() {
        LiveDataResponse speed = results.get(LiveDataRequest.VehicleSpeed);
        if (speed != null && speed != lastSpeed) {
            lastSpeed = speed;
            onSpeed(speed.getValue(), SystemClock.elapsedRealtime());
        }
    }

    /**
     * A speed reading in km/h, taken at millis of the monotonic clock; a failed read gives a
     * negative speed.
     */
    synchronized void onSpeed(double speed, long millis) {
        // Every reading counts toward the rate, even failed ones and those taken while IDLE, so
        // the reported rate covers all readings.
        rate.onRefresh(millis);
        if (speed < 0 || state == State.IDLE) {
            return;
        }
        // Each zero reading restarts the clock, so the time runs from the last standstill reading.
        // Coming to a stop again rearms a run in progress.
        if (speed == 0) {
            state = State.READY;
            startMillis = millis;
            setStatus(getString(R.string.msg_accel_ready, targetSpeed));
            return;
        }
        if (state == State.WAIT_FOR_STANDSTILL) {
            return;
        }
        // E.g. a last zero reading at 10000 ms and a reading of 100 km/h at 16500 ms, with target
        // 100, give 6.5 s. The true start and finish each lie within one reading interval of these
        // times.
        double seconds = (millis - startMillis) / 1000.0;
        if (speed >= targetSpeed) {
            state = State.IDLE;
            setStatus(getString(R.string.msg_accel_result, targetSpeed, seconds, rate.getAvgRatePerSecond()));
        } else {
            setStatus(getString(R.string.msg_accel_running, seconds));
        }
    }

    @Override
    protected String getFileName() {
        return "acceleration";
    }
}
