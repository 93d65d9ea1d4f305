/*
 * Lets the user enter a licence number, checks it against a remote server in the background and
 * stores the result in AppConfig. onCreate calls setupUI, which fills in the saved number and uses
 * LicenceChecker to show either the remaining-days panel or the new-licence panel. Pressing verify
 * either closes at once, when the typed number is already stored and LicenceChecker reports it
 * valid, or saves the number and starts HttpRequestTask. The task passes the response back on the
 * main thread through PostExecuteListener to onLicenceResponseReceived. That method stores the
 * expiry and finishes on success; on failure it clears the licence and re-enables the button.
 */
package pl.pw.btool;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

import pl.pw.btool.calc.HexHash;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.product.Customizations;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.utils.EpochDay;

public class ActivityAppActivation extends AppCompatActivity {

    private static final Logger log = Log4jHelper.getLogger(ActivityAppActivation.class
            .getSimpleName());

    /**
     * Callback through which the task hands its string result back, so the task itself never calls
     * activity methods.
     */
    public abstract class PostExecuteListener<ExecuteResult> {
        public abstract void onPostExecute(ExecuteResult result);
    }

    /**
     * Performs a single request with HttpURLConnection's default method, reading the URL from the
     * first execute argument only.
     */
    class HttpRequestTask extends AsyncTask<String, String, String> {
        private final PostExecuteListener<String> postExecuteListener;

        public HttpRequestTask(PostExecuteListener<String> pPostExecuteListener) {
            this.postExecuteListener = pPostExecuteListener;
        }

        // Returns the response body, or "ERROR:" followed by the exception message on failure
        @Override
        protected String doInBackground(String... uri) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(uri[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // getInputStream throws for error status codes. The catch turns that into an
                // "ERROR:" string, which has no "OK:" and so takes the failure path.
                InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream());
                return readStream(in).toString();
            } catch (Exception e) {
                return "ERROR:" + e.getMessage();
            } finally {
                // Runs after the return value is built, so the connection is released on both
                // success and error.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        /**
         * readLine drops line terminators, so a body of "OK:" and a date on two lines becomes one
         * "OK:" plus date string.
         */
        private StringBuffer readStream(InputStream in) throws IOException {
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(in));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so the listener may update views directly.
            super.onPostExecute(result);
            postExecuteListener.onPostExecute(result);
        }
    }

    private static final String DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Used as a format string filled with the licence hash and then DEVICE_ID. It is read once,
     * when the class loads.
     */
    private static final String LIC_CHECK_URL = Customizations.getFeatures().getLicenceCheckUrl();
    private static final String DEVICE_ID = Build.SERIAL;

    private EditText etLicenceNo;
    private View panelNewLicenceInfo;
    private View panelLicenceExpirationInfo;
    private Button btnLicenceVerify;
    private TextView tvLicenceValidationInfo;
    private EditText etExpiryTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_activation);
        setupUI();
    }

    private void setupUI() {
        etLicenceNo = findViewById(R.id.et_licence_no);
        panelNewLicenceInfo = findViewById(R.id.panel_licence_new_info);
        panelLicenceExpirationInfo = findViewById(R.id.panel_licence_expiration_info);
        btnLicenceVerify = findViewById(R.id.btn_licence_verify);
        tvLicenceValidationInfo = findViewById(R.id.tv_licence_validation_info);
        etExpiryTime = findViewById(R.id.et_licence_expiry_time);

        // The button is disabled while a request is running and enabled again only on failure.
        btnLicenceVerify.setEnabled(true);
        btnLicenceVerify.setOnClickListener((v) -> verifyLicence());

        AppConfig config = AppConfig.getInstance(this);
        etLicenceNo.setText(config.getString(AppConfig.ConfigKey.LICENCE_NO));
        refreshLicenceInfo();
    }

    private void refreshLicenceInfo() {
        if (LicenceChecker.isValid(this)) {
            panelNewLicenceInfo.setVisibility(View.GONE);
            panelLicenceExpirationInfo.setVisibility(View.VISIBLE);
            String expirationInfo = LicenceChecker.getRemainingDays(this) + " " + this.getText(R.string.lbl_unit_days);
            etExpiryTime.setText(expirationInfo);
        } else {
            panelNewLicenceInfo.setVisibility(View.VISIBLE);
            panelLicenceExpirationInfo.setVisibility(View.GONE);
        }
    }

    private void verifyLicence() {
        // Disabling stops a second request from starting before the first reply arrives.
        btnLicenceVerify.setEnabled(false);
        tvLicenceValidationInfo.setText("");
        String licenceNumber = etLicenceNo.getText().toString().trim();

        AppConfig config = AppConfig.getInstance(this);
        // Skips the network check when the typed number equals the stored one and LicenceChecker
        // still accepts it.
        if (licenceNumber != null && licenceNumber.equals(config.getString(AppConfig.ConfigKey.LICENCE_NO))
                && LicenceChecker.isValid(this)) {
            finish();
            return;
        }

        // The new number is saved with expiration -1 before the request starts, so the previous
        // expiry no longer applies to it.
        config.setValue(AppConfig.ConfigKey.LICENCE_NO, licenceNumber);
        config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, -1);
        config.saveConfig();

        HttpRequestTask task = new HttpRequestTask(new PostExecuteListener<String>() {
            @Override
            public void onPostExecute(String result) {
                onLicenceResponseReceived(result);
            }
        });
        // Only the hash goes into the URL and the log; the raw number stays in AppConfig.
        String licenceHash = HexHash.hash(licenceNumber);
        log.info("Checking licence: '" + licenceHash + "', device:" + DEVICE_ID);
        task.execute(String.format(LIC_CHECK_URL, licenceHash, DEVICE_ID));
    }

    private void onLicenceResponseReceived(String result) {
        log.info("Activation response:" + result);
        Date expDate = null;
        // For "OK:" followed by a yyyy-MM-dd date, the split at ':' puts the date in index 1. A
        // parse failure leaves expDate null, which sends the response to the failure branch.
        if (!StringUtils.isEmpty(result) && result.contains("OK:")) {
            String[] resultSplit = result.split(":");
            if (resultSplit.length > 1) {
                try {
                    expDate = new SimpleDateFormat(DATE_PATTERN).parse(resultSplit[1]);
                } catch (Exception e) {
                    log.info("Cannot parse date:" + resultSplit[1]);
                }
            }

            // The parsed date falls at local midnight, so an expiry equal to today is already in
            // the past and is rejected.
            if (expDate != null && expDate.after(new Date())) {
                AppConfig config = AppConfig.getInstance(this);
                // The expiry is stored as an int day count that EpochDay derives from the date's
                // milliseconds.
                config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, (int) EpochDay.toEpochDays(expDate.getTime()));
                config.saveConfig();
                finish();
                return;
            }
        }

        // Every non-accepted response ends here, with both values reset. refreshLicenceInfo then
        // redraws the panels from the cleared state.
        AppConfig config = AppConfig.getInstance(this);
        config.setValue(AppConfig.ConfigKey.LICENCE_NO, "");
        config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, -1);
        config.saveConfig();

        btnLicenceVerify.setEnabled(true);
        tvLicenceValidationInfo.setText(this.getText(R.string.lbl_licence_failure));

        refreshLicenceInfo();
    }

}
