/*
 * Fragment screen that shows whether the stored licence is valid and, if not, lets the user submit
 * a licence number for online verification. Setup loads the saved number and switches between the
 * new-licence panel and the expiry panel. Verifying saves the number, resets the expiry to -1 and
 * runs an AsyncTask whose reply returns on the main thread through a PostExecuteListener. A reply
 * containing "OK:" followed by a future date stores the expiry as epoch days and closes the
 * activity; any other reply clears both stored keys and shows a failure message.
 */
package pl.pw.btool.subscription;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pl.pw.btool.LicenceChecker;
import pl.pw.btool.R;
import pl.pw.btool.calc.HexHash;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.Toaster;
import pl.pw.btool.utils.EpochDay;

public class CodeActivationTab extends Fragment {

    /**
     * Format the expiry token in the server reply must match; a token that does not parse leaves
     * the check failed.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final Logger log = Log4jHelper.getLogger("CodeActivationTab");

    /**
     * Format template resolved once at class load; verifyLicence fills it with the licence number
     * first and the device hash second.
     */
    private static final String LIC_CHECK_URL = Customizations.getFeatures().getLicenceCheckUrl();
    /**
     * Hash of the device serial, computed once at class load and sent with every check.
     */
    private static final String DEVICE_HASH = HexHash.hash(Build.SERIAL);

    private EditText etLicenceNo;
    private View panelNewLicenceInfo;
    private View panelLicenceExpirationInfo;
    private Button btnLicenceVerify;
    private TextView tvLicenceValidationInfo;
    private EditText etExpiryTime;

    public CodeActivationTab() {
        log.info("ActivityAppCodeActivationTab created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_app_activation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns Object, so every lookup needs a cast; it must not be called before onViewCreated,
     * because getView() is null until then.
     */
    private Object findViewById(int id) {
        return getView().findViewById(id);
    }

    private void toast(CharSequence text) {
        Toaster.toast(this.getActivity(), text);
    }

    /**
     * Called from onViewCreated, so the view tree exists; the fields are bound here before
     * refreshLicenceInfo, which uses them.
     */
    private void setupUI() {
        // Close
        final ImageButton ibClose = (ImageButton) findViewById(R.id.btn_close);
        ibClose.setOnClickListener(v -> getActivity().finish());

        // Update panel
        etLicenceNo = (EditText) findViewById(R.id.et_licence_no);
        panelNewLicenceInfo = (View) findViewById(R.id.panel_licence_new_info);
        panelLicenceExpirationInfo = (View) findViewById(R.id.panel_licence_expiration_info);
        btnLicenceVerify = (Button) findViewById(R.id.btn_licence_verify);
        tvLicenceValidationInfo = (TextView) findViewById(R.id.tv_licence_validation_info);
        etExpiryTime = (EditText) findViewById(R.id.et_licence_expiry_time);

        // Buttons
        btnLicenceVerify.setEnabled(true);
        btnLicenceVerify.setOnClickListener(v -> verifyLicence());

        AppConfig appConfig = AppConfig.getInstance(getContext());
        etLicenceNo.setText(appConfig.getString(AppConfig.ConfigKey.LICENCE_NO));

        refreshLicenceInfo();
    }

    /**
     * With a valid licence the entry panel hides, the remaining days show and the verify button is
     * disabled; otherwise the entry panel shows and the button is enabled.
     */
    private void refreshLicenceInfo() {
        if (LicenceChecker.isValid(getContext())) {
            panelNewLicenceInfo.setVisibility(View.GONE);
            panelLicenceExpirationInfo.setVisibility(View.VISIBLE);
            String days = LicenceChecker.getRemainingDays(getContext()) + " " + getText(R.string.lbl_unit_days);
            etExpiryTime.setText(days);
            btnLicenceVerify.setEnabled(false);
        }
        else {
            panelNewLicenceInfo.setVisibility(View.VISIBLE);
            panelLicenceExpirationInfo.setVisibility(View.GONE);
            btnLicenceVerify.setEnabled(true);
        }
    }

    private void verifyLicence() {
        // Disabled first so repeated taps cannot start a second request; only the failure path
        // re-enables it, since success closes the activity.
        btnLicenceVerify.setEnabled(false);
        tvLicenceValidationInfo.setText("");

        String licenceNo = etLicenceNo.getText().toString();
        AppConfig appConfig = AppConfig.getInstance(getContext());

        // A request goes out only when the typed number differs from the saved one or the saved
        // licence is no longer valid; resubmitting the same valid number just closes the screen.
        if (licenceNo == null || !licenceNo.equals(appConfig.getString(AppConfig.ConfigKey.LICENCE_NO)) || !LicenceChecker.isValid(getContext())) {

            appConfig.setValue(AppConfig.ConfigKey.LICENCE_NO, licenceNo);
            // The expiry is cleared before the request, so until a successful reply arrives the
            // stored number has no valid expiry; -1 is the same value the failure path writes.
            appConfig.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, -1);
            appConfig.saveConfig();

            new HttpRequestTask(new PostExecuteListener<String>() {
                @Override
                public void onPostExecute(String response) {
                    onLicenceResponseReceived(response);
                }
            }).execute(String.format(LIC_CHECK_URL, licenceNo, DEVICE_HASH));
            log.info("Checking licence, deviceHash:" + DEVICE_HASH);

        }
        else {
			finish();
        }
    }

    private void onLicenceResponseReceived(String response) {
        // The reply arrives after the network round trip, when the user may already have left;
        // views are not touched and no activity is finished in that case.
        if (!isActivityAlive(getActivity())) {
            log.info("Activity finished, Ignoring activation response");
            return;
        }
        log.info("Activation response:" + response);

        boolean licenceCheckSuccessful = false;
        // Example: a reply "OK:" plus a date splits on ":" into two tokens, and tokens[1] is the
        // date text that gets parsed.
        if (!StringUtils.isEmpty(response) && response.contains("OK:")) {

            String[] tokens = response.split(":");
            Date expDate = null;
            if (tokens.length > 1) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
                    expDate = sdf.parse(tokens[1]);
                } catch (Exception e) {
                    log.info("Cannot parse date:" + tokens[1]);
                }
            }

            // The pattern has no time part, so a date equal to today parses to midnight, which is
            // already past and fails this test.
            if (expDate != null && expDate.after(new Date())) {
                licenceCheckSuccessful = true;
                // Expiry is stored as a day count cast to int, the form LICENCE_EXPIRATION holds
                // in both this and the failure path.
                long expEpochDays = EpochDay.toEpochDays(expDate.getTime());

                AppConfig appConfig = AppConfig.getInstance(getContext());
                appConfig.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, (int) expEpochDays);
                appConfig.saveConfig();

                finish();
            }
        }
        // Covers every failure: an "ERROR:" reply from the task, a missing or unparseable date, or
        // a date not in the future; each one clears the stored number and expiry.
        if (!licenceCheckSuccessful) {
            AppConfig appConfig = AppConfig.getInstance(getContext());
            appConfig.setValue(AppConfig.ConfigKey.LICENCE_NO, "");
            appConfig.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, -1);
            appConfig.saveConfig();

            btnLicenceVerify.setEnabled(true);
            tvLicenceValidationInfo.setText(getText(R.string.lbl_licence_failure));
            refreshLicenceInfo();
        }
    }

    private void finish() {
    	getActivity().finish();
    }

    /**
     * Finishing and destroyed activities are both treated as gone, along with a null one from a
     * detached fragment.
     */
    private static boolean isActivityAlive(final Activity activity) {
        if (activity == null) {
            return false;
        }
        if (activity.isFinishing()) {
            return false;
        }
        if (activity.isDestroyed()) {
            return false;
        }
        return true;
    }

    /**
     * Performs a GET on a background thread and always hands back a non-null string: either the
     * body, or "ERROR:" followed by the exception message.
     */
    class HttpRequestTask extends AsyncTask<String, String, String> {

        private final PostExecuteListener<String> postExecuteListener;

        public HttpRequestTask(PostExecuteListener<String> postExecuteListener) {
            this.postExecuteListener = postExecuteListener;
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(uri[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // Only the first URI passed to execute is used.
                return readStream(in).toString();
            } catch (Exception e) {
                return "ERROR:" + e.getMessage();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        /**
         * readLine strips line breaks, so a multi-line body is joined with no separators; bytes
         * are decoded with the platform default charset.
         */
        private StringBuffer readStream(InputStream is) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // onPostExecute runs on the main thread, so the listener can update views directly.
            postExecuteListener.onPostExecute(response);
        }
    }

    /**
     * As a non-static inner class, each instance needs an enclosing CodeActivationTab, which the
     * anonymous subclass in verifyLicence provides.
     */
    public abstract class PostExecuteListener<T> {

        public abstract void onPostExecute(T response);
    }
}
