/*
 * Builds one row per selected parameter: the value, its expected counterpart when the engine
 * supports it, and the unit, under the column titles given here.
 */
package pl.pw.btool;

import pl.pw.btool.config.AppConfig;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;

/**
 * Each selected value beside its expected counterpart, where the engine registers one:
 * "BoostPressureActual" beside "BoostPressureExpected", "ThrottleBodyPosition" beside
 * "ThrottleBodyPositionExpected".
 */
public class ActivityActualExpected extends ActivityLiveDataMonitor {

    @Override
    protected void setupMonitor() {
        for (LiveDataRequest request : selection()) {
            String name = request.name();
            // A trailing "Actual" (six letters) is stripped before "Expected" is added, and a name
            // without it gets "Expected" appended whole. A name matching no request gives null,
            // which leaves the expected cell empty.
            LiveDataRequest expected = LiveDataRequest.ofNullable(
                    (name.endsWith("Actual") ? name.substring(0, name.length() - 6) : name) + "Expected");
            addRow(request, expected != null && isAvailable(expected) ? expected : null);
        }
    }

    @Override
    protected String[] getColumnTitles() {
        // Three titles over four cells: the empty one sits over the names, and the unit column
        // stays untitled.
        return new String[]{"", getString(R.string.lbl_actual), getString(R.string.lbl_expected)};
    }

    @Override
    protected AppConfig.ConfigKey getSelectionKey() {
        return AppConfig.ConfigKey.ACTUAL_EXPECTED_SELECTED_PAR;
    }

    @Override
    protected String getFileName() {
        return "actual-expected";
    }
}
