/*
 * Shows one tab of live-data values as a table and refreshes it every 300 ms while the fragment is
 * resumed. The host hands over the tab's parameter list and a shared result map; the map is read
 * again on each refresh, so new values appear without further calls. onCreateView only inflates
 * the layout. The first refresh builds the rows, and the table is built again whenever the column
 * setting changes. The value and unit cells are kept in parameter order, so refresh can write each
 * response to the row of its request.
 */
package pl.pw.btool;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.ui.AppResources;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.ecu.MotorEcu.LiveDataRequest;
import pl.pw.edek.interf.livedata.LiveDataResponse;

/**
 * One block (tab) of ActivityLiveData: a table of its selected parameters with their current
 * values, taken every 300 ms from the result map that the host's reading thread fills, while the
 * tab is shown. With LIVE_DATA_TWO_COLUMN_VIEW each row holds two parameters.
 */
public class ActivityLiveDataTab extends Fragment {

    /**
     * Index i here matches index i in valueCells once setupTable has run; refresh relies on that
     * pairing.
     */
    private List<LiveDataRequest> selectedLiveData = Collections.emptyList();
    private Map<EcuDataParameter, LiveDataResponse> liveDataDataResults = Collections.emptyMap();
    private final Handler handler = new Handler();
    /**
     * Each entry holds {value cell, unit cell} for one parameter.
     */
    private final List<TextView[]> valueCells = new ArrayList<>();
    private TableLayout table;
    /**
     * Boxed so that null can mean that no table has been built for the current view yet.
     */
    private Boolean twoColumns;

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted before the visibility check, so a hidden tab keeps ticking
            // and starts updating as soon as it is shown; only onPause removes it.
            handler.postDelayed(this, 300);
            if (getUserVisibleHint()) {
                refresh();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_live_data_tab, container, false);
        table = view.findViewById(R.id.tbl_live_data);
        // A new view has an empty table, and valueCells still holds cells of the old view, so the
        // next refresh must rebuild.
        twoColumns = null;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(refresher);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    /**
     * Rebuilds the table when the column setting has changed, then shows the current values.
     */
    private void refresh() {
        boolean two = AppConfig.getInstance(getContext()).getBoolean(AppConfig.ConfigKey.LIVE_DATA_TWO_COLUMN_VIEW);
        // Rebuilds on the first refresh for a view and whenever the preference is toggled, for
        // example from one column to two.
        if (twoColumns == null || twoColumns != two) {
            setupTable(two);
        }
        for (int i = 0; i < selectedLiveData.size(); i++) {
            LiveDataRequest param = selectedLiveData.get(i);
            // A parameter with no entry in the map yet shows "-" and an empty unit.
            LiveDataResponse response = liveDataDataResults.get(param);
            valueCells.get(i)[0].setText(response == null ? "-" : formatValue(param, response.getValue()));
            valueCells.get(i)[1].setText(response == null ? "" : " " + response.getUnit());
        }
    }

    private String formatValue(LiveDataRequest param, double value) {
        if (param.getType() == LiveDataType.BOOLEAN) {
            ActivityLiveData host = (ActivityLiveData) getActivity();
            // Any positive value counts as active; 0 and negative values show the inactive label.
            return value > 0 ? host.lblActive : host.lblInactive;
        }
        // Formatted with the default locale, so the decimal separator follows the device.
        return String.format(param.getFormat(), value);
    }

    private void setupTable(boolean two) {
        twoColumns = two;
        table.removeAllViews();
        valueCells.clear();
        int rowEvenColor = AppResources.getThemeColor(getContext(), R.attr.rowEvenColor);
        int rowOddColor = AppResources.getThemeColor(getContext(), R.attr.rowOddColor);
        // Each parameter adds three cells (name, value, unit), so a two-column row holds six
        // cells.
        int perRow = two ? 2 : 1;
        TableRow row = null;
        for (int i = 0; i < selectedLiveData.size(); i++) {
            // At i = 0 this is always true, so row is set before its first use.
            if (i % perRow == 0) {
                row = new TableRow(getContext());
                // Stripes go by row index. With two columns, parameters 0 and 1 share row 0 (even)
                // and parameter 3 lands in row 3/2 = 1 (odd).
                row.setBackgroundColor((i / perRow) % 2 == 0 ? rowEvenColor : rowOddColor);
                table.addView(row);
            }
            row.addView(cell(selectedLiveData.get(i).getName(), R.attr.font_medium));
            TextView[] cells = {cell("", R.attr.font_xlarge), cell("", R.attr.font_small)};
            cells[0].setGravity(Gravity.END);
            row.addView(cells[0]);
            row.addView(cells[1]);
            valueCells.add(cells);
        }
    }

    private TextView cell(String text, int fontAttr) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setTextSize(AppResources.getFontSize(getContext(), fontAttr));
        return cell;
    }

    /**
     * Only stores the list; rows are built from it on the next refresh that finds twoColumns null
     * or changed.
     */
    public void setSelectedLiveData(List<LiveDataRequest> selectedLiveData) {
        this.selectedLiveData = selectedLiveData;
    }

    public List<LiveDataRequest> getSelectedLiveData() {
        return selectedLiveData;
    }

    /**
     * The map is kept by reference and read on every tick.
     */
    public void setLiveDataDataResults(Map<EcuDataParameter, LiveDataResponse> liveDataDataResults) {
        this.liveDataDataResults = liveDataDataResults;
    }
}
