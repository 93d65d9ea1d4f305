/*
 * Runs one ECU service function chosen on the previous screen: it shows the function's live data
 * readings, builds input fields for its parameters, and after confirmation passes the checked
 * values to a communication thread. The thread's listeners only store results in fields (status
 * and output text, the live data map, the pending and finish flags). A main-thread loop copies
 * those fields onto the views every 500 ms. onCreate builds and starts the thread; onResume
 * rebuilds the UI and passes it the current ECU and function; onPause pauses it; onDestroy
 * finishes it and waits briefly.
 */
package pl.pw.btool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.pw.btool.comm.JobExecutionListener;
import pl.pw.btool.comm.LiveDataListener;
import pl.pw.btool.comm.SfCommThread;
import pl.pw.btool.config.AppConfig;
import pl.pw.btool.config.LocaleHelper;
import pl.pw.btool.logging.Log4jHelper;
import pl.pw.btool.ui.AppResources;
import pl.pw.btool.ui.ThemeSwitch;
import pl.pw.btool.ui.Toaster;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.LiveDataType;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class ActivityServiceFunctionRun extends AppCompatActivity {

    private static final Logger log = Log4jHelper.getLogger("ActivityServiceFunctionRun");

    /**
     * Shared application state; gives the selected module, the selected module's ECU and the car
     * connection flag, and is read again on each call rather than cached per screen.
     */
    private static AppContext APPCTX;

    /**
     * Localized message texts loaded in onCreate through the locale-wrapped context; the listeners
     * read them, so they are null until onCreate has run.
     */
    private static String MSG_ERROR;
    private static String MSG_SF_FINISHING_WAIT;
    private static String MSG_SF_ENDED_OK;
    private static String MSG_SF_ENDED_NOK;

    /**
     * Set by getParamsValues on an out-of-range value; the key listener on that input restores the
     * theme colour at the next key press.
     */
    private static final int INPUT_ERROR_COLOR = Color.RED;
    private static final int INPUT_DEFAULT_COLOR = Color.BLACK;

    /**
     * Intent extra key whose string value onResume turns into functionType with
     * Ecu.JobRequestType.ofNullable.
     */
    public static String FUNCTION_REQ_TYPE = "function.request.type";
    /**
     * Resolved again on every onResume; getSelectedFunction uses it to look up the job on the
     * selected ECU, and setupUI reads its severity and name.
     */
    private Ecu.JobRequestType functionType;

    /**
     * One shared instance of full width, wrapped height and weight 1, reused by every parameter
     * container, spinner and text input.
     */
    public static TableRow.LayoutParams MP_WC = new TableRow.LayoutParams(
            TableRow.LayoutParams.MATCH_PARENT,
            TableRow.LayoutParams.WRAP_CONTENT, 1f);

    /**
     * Created and started once in onCreate; the lifecycle methods only pause, resume or finish it,
     * and onResume gives it the ECU and function.
     */
    private SfCommThread commThread;

    /**
     * Runs the display loop; onDestroy drops it.
     */
    private final Handler displayHandler = new Handler();

    /**
     * Written through showStatus and showOutput and read by the display loop; null leaves the view
     * text as it is, while execute sets them to empty strings to blank both views.
     */
    private String statusText;
    private String outputText;
    /**
     * Set by the finish listener; the display loop clears it and calls finishActivity, so the
     * screen is closed from the loop.
     */
    private boolean finishActivity;
    /**
     * True from a successful execute call until an execution listener or the cleanup failure
     * listener clears it; while it is true the display loop leaves the execute button disabled.
     */
    private boolean executionPending;
    /**
     * Mirrors the skip-cleanup checkbox and is passed to commFinish by the back button,
     * onBackPressed and onDestroy.
     */
    private boolean skipSfCleanup;

    /**
     * Latest live data response per parameter, filled by the live data listener and read on each
     * tick by populateDataTable; a parameter with no entry yet is shown as -1.0 with an empty
     * unit.
     */
    private Map<EcuDataParameter, LiveDataResponse> liveDataResults = new HashMap<>();

    private int infoImageId = android.R.drawable.ic_dialog_info;

    /**
     * Stores the application context singleton in the static field before any lifecycle method
     * runs, so every instance reads the same shared state.
     */
    public ActivityServiceFunctionRun() {
        APPCTX = AppContext.getInstance();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the chosen locale, so getString in onCreate returns strings
        // in that language.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views pick it up.
        ThemeSwitch.applySelectedTheme(this);

        setContentView(R.layout.activity_service_function_run);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MSG_ERROR = getString(R.string.msg_error);
        MSG_SF_FINISHING_WAIT = getString(R.string.msg_wait);
        MSG_SF_ENDED_OK = getString(R.string.msg_service_function_finished_ok);
        MSG_SF_ENDED_NOK = getString(R.string.msg_service_function_finished_nok);

        // Must follow setContentView because the loop looks up the status and output views right
        // away; its first tick runs 500 ms later.
        setupDisplayThread();

        AppConfig appConfig = AppConfig.getInstance(getContext());

        commThread = new SfCommThread.Builder()
            .setLiveDataListener(new LiveDataListener() {
                @Override
                public void onSuccess(EcuDataParameter req, LiveDataResponse response) {
                    // Each success replaces the earlier response for that parameter, so the table
                    // always shows the newest reading.
                    liveDataResults.put(req, response);
                }

                @Override
                public void onFailure(EcuDataParameter req, String msg) {
                    showStatus(msg);
                    // Stores a placeholder so the row still changes: populateDataTable shows a
                    // numeric row as " -1.00" with unit " -".
                    liveDataResults.put(req, new LiveDataResponse("-", -1.0, "-"));
                }

            })
            .setExecutionListener(new JobExecutionListener() {
                @Override
                public void onSuccess(JobResult result) {
                    // Clearing the flag lets the next display tick re-enable the execute button.
                    executionPending = false;
                    showStatus(result.getJobStatus().getLocalizedValue());
                    showOutput(result.getResult());
                }

                @Override
                public void onFailure(String errorDescription) {
                    // The status gets the generic error text and the output gets the thread's
                    // description.
                    executionPending = false;
                    showStatus(MSG_ERROR);
                    showOutput(errorDescription);
                }
            })
            .setCleanUpListener(new JobExecutionListener() {
                @Override
                public void onSuccess(JobResult result) {
                    // Reports that the cleanup run ended and shows the finished-ok message.
                    showStatus(result.getJobStatus().getLocalizedValue());
                    showOutput(MSG_SF_ENDED_OK);
                }

                @Override
                public void onFailure(String errorDescription) {
                    executionPending = false;
                    showStatus(MSG_ERROR);
                    showOutput(MSG_SF_ENDED_NOK);
                }
            })
            .setFinishListener(new JobExecutionListener() {
                @Override
                public void onSuccess(JobResult result) {
                    // The activity is not closed here; the display loop sees the flag and closes
                    // it on its next tick. A failed finish changes nothing on screen.
                    showOutput(MSG_SF_ENDED_OK);
                    finishActivity = true;
                }

                @Override
                public void onFailure(String errorDescription) { }
            })
            .setBlockMode(appConfig.getBoolean(AppConfig.ConfigKey.ADAPTER_LIVE_DATA_BLOCK_MODE))
            .build();

        commThread.start();
    }

    /**
     * Starts the target at once; FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of
     * that screen forward instead of stacking a new one. goToActivity does the same after a 200 ms
     * delay.
     */
    private void gotToActivity(Class<? extends AppCompatActivity> activityClass) {
        Intent intent = new Intent(getBaseContext(), activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    // Refreshes the screen from the fields set by the communication thread every 500 ms.
    private void setupDisplayThread() {
        final TextView statusTv = findViewById(R.id.tv_status);
        final TextView outputTv = findViewById(R.id.tv_output);
        final Handler handler = displayHandler;
        handler.postDelayed(new Runnable() {
            public void run() {
                // Reposts itself before doing any work, so the refresh repeats every 500 ms until
                // onDestroy.
                handler.postDelayed(this, 500);
                // Before the first showStatus or showOutput call the views keep the text from the
                // layout.
                if (statusText != null) {
                    statusTv.setText(statusText);
                }
                if (outputText != null) {
                    outputTv.setText(outputText);
                }
                populateDataTable();
                // The yes button in the confirmation dialog disables this button; it comes back on
                // the first tick after executionPending is false, including when execute returned
                // early on invalid input.
                if (!executionPending && !(findViewById(R.id.btn_execute).isEnabled())) {
                    findViewById(R.id.btn_execute).setEnabled(true);
                }
                if (finishActivity) {
                    // The flag is cleared before finishing so a later tick before onDestroy cannot
                    // run finishActivity a second time.
                    finishActivity = false;
                    finishActivity();
                }
            }
        }, 500);
    }

    private Context getContext() {
        return this;
    }

    /**
     * Builds one row per related data request of the selected function: name, a value cell holding
     * "-1" until the first tick, and the unit. Does nothing when no function is selected.
     */
    private void setupDataTable() {

        if (getSelectedFunction() == null) {
            return;
        }

        TableLayout tbl = findViewById(R.id.tbl_live_data);
        // onResume calls this every time; clearing first keeps rows and their ids from being added
        // twice.
        tbl.removeAllViews();

        int i = -1;

        // View ids are a fixed base per column plus the row index; populateDataTable looks them up the same way.
        for (EcuDataParameter request : getSelectedFunction().getRelatedDataRequests()) {

            i++;

            TableRow tRow = new TableRow(this);
            // For the third request i is 2, so the row gets 10002, the name 11002, the value 12002
            // and the unit 13002.
            tRow.setId(10000 + i);
            tbl.addView(tRow);

            String nameTxt = request.getName();
            TextView name = new TextView(this);
            name.setId(11000 + i);
            name.setText(nameTxt);
            name.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            // Long names are cut to one line with an ellipsis so each row stays one line high.
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setMaxLines(1);
            tRow.addView(name);

            TextView val = new TextView(this);
            val.setId(12000 + i);
            val.setText("-1");
            val.setTextSize(AppResources.getFontSize(this, R.attr.font_xlarge));
            val.setGravity(Gravity.RIGHT);
            tRow.addView(val);

            TextView unit = new TextView(this);
            unit.setId(13000 + i);
            unit.setText(request.getUnit().toString());
            unit.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
            tRow.addView(unit);
        }
    }

    /**
     * Only for a ParametrizedJobRequest: each required parameter gets a header row (name, unit,
     * info icon) and an input row with a spinner for a choice parameter or a text field otherwise.
     */
    private void setupParamsTable() {

        if (getSelectedFunction() == null) {
            return;
        }

        if (!(getSelectedFunction() instanceof ParametrizedJobRequest)) {
            return;
        }


        // Theme input colour, read once and captured by the spinner and key listeners created
        // below.
        final int inputTextColor = AppResources.getThemeColor(this, R.attr.inputTextColor);
        TableLayout tbl = findViewById(R.id.tbl_params);
        tbl.removeAllViews();

        // The heading for new values is shown only for parametrized functions, even when their
        // parameter list is empty.
        findViewById(R.id.tv_job_params_new_values).setVisibility(View.VISIBLE);

        int i = -1;

        // Input views get id 22000 + parameter index; getParamsValues reads them back by that id.
        for (JobParameter param : ((ParametrizedJobRequest)getSelectedFunction()).getRequiredParams()) {

            i++;

            TableRow tRow = new TableRow(this);
            tRow.setPadding(5,10,5,5);
            // For i = 1 the header row is 20001, the name 21001, the unit 23001, the info icon
            // 25001, the input row 30001 and the input itself 22001.
            tRow.setId(20000 + i);
            tbl.addView(tRow);

            String nameText = param.getType().getName();
            TextView name = new TextView(this);
            name.setId(21000 + i);
            name.setText(nameText);
            name.setTextSize(AppResources.getFontSize(this, R.attr.font_medium));
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setMaxLines(1);
            tRow.addView(name);

                TextView unit = new TextView(this);
            unit.setId(23000 + i);
            unit.setText(String.format("[%s]", param.getType().getUnit().toString()));
            unit.setTextSize(AppResources.getFontSize(this, R.attr.font_small));
            tRow.addView(unit);

            ImageView infoImage = new ImageView(this);
            infoImage.setImageResource(infoImageId);
            infoImage.setId(25000 + i);
            infoImage.setPadding(5,0,5,0 );
            tRow.addView(infoImage);

            // Copied into locals so the click lambda below captures fixed bounds for this
            // parameter.
            double minValue = param.getMinValue();
            double maxValue = param.getMaxValue();

            // The dialog shows the bounds with one decimal, so min 0 and max 100 read "min. 0.0
            // max. 100.0".
            infoImage.setOnClickListener(v -> {
                new AlertDialog.Builder(ActivityServiceFunctionRun.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.msg_info))
                        .setMessage(String.format("min. %.1f max. %.1f", minValue, maxValue))
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show();
            });

            TableRow paramRow = new TableRow(this);
            paramRow.setId(30000 + i);
            paramRow.setPadding(5,5,5,5);
            tbl.addView(paramRow);

            paramRow.setPadding(30,10,30,10);

            // The dark grey background around a 2-pixel padding draws a thin border around the
            // yellow input.
            LinearLayout containerLayout = new LinearLayout(this);
            containerLayout.setLayoutParams(MP_WC);
            containerLayout.setBackgroundColor(Color.DKGRAY);
            containerLayout.setPadding(2,2,2,2 );
            paramRow.addView(containerLayout);

            // A choice parameter gets a spinner; any other parameter gets a free text field.
            if (param.getSpecification() instanceof ChoiceValueSpec) {

                ChoiceValueSpec chSpec = (ChoiceValueSpec)param.getSpecification();

                Spinner spinner = new Spinner(this);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ((TextView)parent.getChildAt(0)).setTextColor(inputTextColor);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Uses the same id as the text field variant would; getParamsValues tests the
                // parameter specification again to know which view type to cast.
                spinner.setId(22000 + i);
                spinner.setGravity(Gravity.RIGHT);
                spinner.setBackgroundColor(Color.YELLOW);
                ArrayAdapter<ChoiceValueSpec.Choice> adapter = new ArrayAdapter< ChoiceValueSpec.Choice>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        chSpec.getChoices() ) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent ) {
                        View v = super.getView(position, convertView, parent);
                        ((TextView) v).setTextSize(AppResources.getFontSize(ActivityServiceFunctionRun.this, R.attr.font_small));
                        ((TextView) v).setTextColor(Color.BLACK);
                        return v;
                    }
                };
                spinner.setAdapter(adapter);
                // Preselecting the first choice means getSelectedItem returns a value as soon as
                // the list has any choices.
                spinner.setSelection(0);
                spinner.setLayoutParams(MP_WC);

                containerLayout.addView(spinner);

            } else {

                EditText inputValue = new EditText(this);

                inputValue.setId(22000 + i);
                // The default value is shown through String.valueOf, so a default of 5 appears as
                // "5.0".
                inputValue.setText(String.valueOf(param.getDefValue()));
                inputValue.setMinEms(3);
                inputValue.setTextColor(INPUT_DEFAULT_COLOR);
                // Clears the error colour as soon as the user edits the value.
                inputValue.setOnKeyListener((v, keyCode, event) -> {
                    if (inputValue.getCurrentTextColor() != inputTextColor) {
                        inputValue.setTextColor(inputTextColor);
                    }
                    return false;
                });
                inputValue.setGravity(Gravity.RIGHT);
                inputValue.setBackgroundColor(Color.YELLOW);
                inputValue.setTextSize(AppResources.getFontSize(ActivityServiceFunctionRun.this, R.attr.font_xlarge));
                // Brings up the phone keypad without filtering the text; anything that is not a
                // number fails to parse in getParamsValues.
                inputValue.setRawInputType(InputType.TYPE_CLASS_PHONE);
                inputValue.setTextColor(inputTextColor);

                inputValue.setLayoutParams(MP_WC);

                containerLayout.addView(inputValue);
            }
        }
    }

    /**
     * Walks the same list in the same order as setupDataTable, so index i finds the views it
     * created; called on every display tick.
     */
    private void populateDataTable() {

        if (getSelectedFunction() == null) {
            return;
        }

        int i = -1;

        for (EcuDataParameter dataParam : getSelectedFunction().getRelatedDataRequests()) {

            i++;

            LiveDataResponse response = liveDataResults.get(dataParam);

            Double value = response == null ? -1.0 : response.getValue();

            String unit = response == null ? "" : response.getUnit();

            TextView name = findViewById(11000 + i);
            // Stops when a row was never built, for example on a tick before the tables exist.
            if (name == null) {
                break;
            }
            TextView val = findViewById(12000 + i);
            TextView unitTv = findViewById(13000 + i);

            String valTxt;
            if (dataParam.getType() == LiveDataType.BOOLEAN) {
                // A value above zero shows the first symbol; 1.0 shows it, while 0.0 and the -1.0
                // placeholder show the second.
                valTxt = value > 0 ? "\u2713" : "\u2715";
            } else if (dataParam.getType() == LiveDataType.STRING) {
                // The integer part is shown, truncated toward zero: 42.7 becomes " 42".
                valTxt = String.format(" %d", value.intValue());
            } else {
                // Two decimals with a leading space: 3.14159 becomes " 3.14".
                valTxt = String.format(" %.2f", value);
            }
            val.setText(valTxt);
            unitTv.setText(String.format(" %s", unit));
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Starting the module selection screen does not leave this method; the setup below still
        // runs, and the setup methods handle a missing function themselves.
        if (ecu() == null || !APPCTX.isCarConnected()) {
            gotToActivity(ActivityModuleSelection.class);
        }

        // Read again on each resume; a null result sends the user to the function selection screen
        // after 200 ms.
        functionType = Ecu.JobRequestType.ofNullable(getIntent().getStringExtra(FUNCTION_REQ_TYPE));

        if (functionType == null) {
            goToActivity(ActivityServiceFunctionSelection.class);
        }

        // Both tables are rebuilt on every resume, so values typed in before a pause are replaced
        // by the defaults.
        setupUI();

        setupDataTable();

        setupParamsTable();

        // The thread gets the current ECU and function before commResume so that resumed
        // communication targets them.
        commThread.setEcu(ecu());
        commThread.setFunction(getSelectedFunction());
        commThread.commResume();
    }

    @Override
    public void onPause() {
        // Communication is paused and any pending toast is dismissed before the superclass pause.
        commThread.commPause();
        Toaster.cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The display loop is stopped first, so it cannot update views or call finishActivity
        // while the screen is torn down.
        displayHandler.removeCallbacksAndMessages(null);
        commThread.commFinish(skipSfCleanup);

        // Gives the communication thread up to about 2 seconds to finish.
        int waitCnt = 20;
        // Returns early once isCommFinished is true.
        while (waitCnt-- > 0 && !commThread.isCommFinished()) {
            // Waits on the main thread in 100 ms steps, up to 20 steps.
            trySleep(100);

        }

        super.onDestroy();
    }

    /**
     * Sleeps for the given time; an interrupt just ends the sleep early.
     */
    private void trySleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException iex) {
        }
    }

    /**
     * Shows the function's info text in a dialog titled with the function name, only when both the
     * function and its info exist.
     */
    private void showFunctionInfo() {

        if (getSelectedFunction() != null && getSelectedFunction().getInfo() != null) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getSelectedFunction().getName())
                    .setMessage(getSelectedFunction().getInfo())
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
        }
    }

    /**
     * Wires the skip-cleanup checkbox and the back, info and execute buttons, hides execute for
     * functions that only read, and sets the path title and the background colour from the
     * function's severity.
     */
    private void setupUI() {

        if (getSelectedFunction() == null) {
            return;
        }

        CheckBox skipSgCleanupCb = findViewById(R.id.cb_skip_sg_cleanup);
        skipSgCleanupCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            skipSfCleanup = isChecked;
        });

        // INVISIBLE keeps the checkbox's space in the layout when skipping cleanup is not allowed.
        skipSgCleanupCb.setVisibility(getSelectedFunction().isCleanOmissionAllowed() ? View.VISIBLE : View.INVISIBLE);

        Button backButton = findViewById(R.id.btn_back);
        // If the thread has already finished the screen closes now; otherwise it asks the thread
        // to finish, and the finish listener later closes the screen through the display loop.
        backButton.setOnClickListener(v -> {
            if (commThread.isCommFinished()) {
                finishActivity();
            } else {
                showOutput(MSG_SF_FINISHING_WAIT);
                commThread.commFinish(skipSfCleanup);
            }
        });

        Button infoButton = findViewById(R.id.btn_info);
        infoButton.setOnClickListener(v -> {
            showFunctionInfo();
        });

        Button actButton = findViewById(R.id.btn_execute);
        actButton.setOnClickListener(v -> {
            // Nothing runs unless the user confirms with yes; cancel just closes the dialog.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.msg_confirmation))
                    .setMessage(getFunctionName() + "\n\n" + getString(R.string.msg_execute_confirmation))
                    .setPositiveButton(getString(R.string.msg_yes), (dialog, which) -> {
                        // Disabled at once so a second press cannot start another run while this
                        // one is pending.
                        v.setEnabled(false);
                        // Hides the soft keyboard if an input field still has focus.
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        execute();
                    } )
                    .setNegativeButton(getString(R.string.btn_cancel), null)
                    .show();
        });

        // For functions with severity READ_OLNY the execute button is removed and takes no space.
        if (functionType.getSeverity() == Ecu.JobSeverity.READ_OLNY) {
            actButton.setVisibility(View.GONE);
        }

        // Builds a path such as "module > EcuClassName > function name"; each part is added only
        // when the part before it exists.
        String tvText = APPCTX.getSelectedModule() == null ? "" : APPCTX.getSelectedModule().getShortName();

        if (APPCTX.getSelectedModuleEcu() != null) {

            tvText = tvText + " > " + APPCTX.getSelectedModuleEcu().getClass().getSimpleName();

            if (functionType != null) {

                tvText = tvText + " > " + functionType.getName();

                if (functionType.getSeverity() == Ecu.JobSeverity.UNSAFE || functionType.getSeverity() == Ecu.JobSeverity.MEDIUM) {
                    // UNSAFE and MEDIUM functions tint the root view with their colour resources;
                    // other severities keep the theme background.
                    int backColor = functionType.getSeverity() == Ecu.JobSeverity.UNSAFE ? R.color.colorFunctionUnsafe : R.color.colorFunctionMediumSafe;
                    findViewById(R.id.serviceFunctionsRunScreen).getRootView().setBackgroundColor(ContextCompat.getColor(this, backColor));
                }
            }
        }

        TextView title = findViewById(R.id.tv_path);
        title.setText(tvText);
    }

    /**
     * Closes this screen and at once brings the function selection screen to the front.
     */
    private void finishActivity() {
        finish();
        gotToActivity(ActivityServiceFunctionSelection.class);
    }

    private String getFunctionName() {
        return functionType != null ? functionType.getName() : null;
    }

    /**
     * Clears the output, reads and checks the parameters, then hands the values to the thread. On
     * invalid input it shows a toast and returns with executionPending still false.
     */
    private void execute() {

        // Empty strings, not null, so the next tick blanks both views.
        statusText = "";
        outputText = "";

        if (ecu() == null) {
            goToActivity(ActivityModuleSelection.class);
        }

        if (getSelectedFunction() == null) {
            goToActivity(ActivityServiceFunctionSelection.class);
        }

        double[] paramsValues;
        try {
            paramsValues = getParamsValues();
        } catch (Exception ex) {
            Toaster.toast(this, getString(R.string.msg_incorrect_value));
            return;
        }

        showStatus(getText(R.string.msg_wait).toString());

        executionPending = true;

        // The function is set again right before execute so the thread runs the one this screen
        // shows.
        commThread.setFunction(getSelectedFunction());
        commThread.execute(paramsValues);
    }

    /**
     * Only stores the text; the view changes on the next display tick, up to 500 ms later.
     */
    public void showStatus(String status) {
        statusText = status;
    }

    /**
     * Same as showStatus, for the output view.
     */
    public void showOutput(String output) {
        outputText = output;
    }

    /**
     * Same logic as the back button, except that when the thread has finished it uses the default
     * back behaviour instead of opening the function selection screen.
     */
    @Override
    public void onBackPressed() {
        if (commThread.isCommFinished()) {
            super.onBackPressed();
        } else {
            showOutput(MSG_SF_FINISHING_WAIT);
            commThread.commFinish(skipSfCleanup);
        }
    }

    private Ecu ecu() {
        return APPCTX.getSelectedModuleEcu();
    }

    /**
     * Opens the screen after a 200 ms delay using a new Handler on the calling thread's looper;
     * the flag brings an existing instance to the front.
     */
    private void goToActivity(Class clazz) {
        final Intent intent = new Intent(getBaseContext(), clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        new Handler().postDelayed(() -> startActivity(intent), 200);
    }

    /**
     * Null when no ECU is selected; otherwise whatever the ECU returns for functionType.
     */
    private JobRequest getSelectedFunction() {
        return ecu() == null ? null : ecu().getServiceFunction(functionType);
    }

    /**
     * Returns one value per required parameter, in list order, matched to input ids 22000 + i; an
     * empty array for a function without parameters. Both a parse failure and an out-of-range
     * value throw, and execute catches both.
     */
    public double[] getParamsValues() {

        if (!(getSelectedFunction() instanceof ParametrizedJobRequest)) {
            return new double[0];
        }

        List<JobParameter> requiredParams = ((ParametrizedJobRequest) getSelectedFunction()).getRequiredParams();

        double[] values = new double[requiredParams.size()];

        for (int i = 0; i < requiredParams.size(); i++) {

            JobParameter jobParam = requiredParams.get(i);

            if (jobParam.getSpecification() instanceof ChoiceValueSpec) {
                // The Spinner cast relies on the same specification test that setupParamsTable
                // used to create the view.
                ChoiceValueSpec.Choice choice = (ChoiceValueSpec.Choice)((Spinner) findViewById(22000 + i)).getSelectedItem();
                values[i] = choice.getVal();
            } else {
                EditText et = findViewById(22000 + i);
                // Non-numeric text throws NumberFormatException here before any range check.
                values[i] = Double.parseDouble(et.getText().toString());

                // Note the argument order: maximum first, then minimum.
                if (!isInRange(jobParam.getMaxValue(), jobParam.getMinValue(), values[i])) {
                    et.setTextColor(INPUT_ERROR_COLOR);
                    throw new IllegalArgumentException();
                }
            }
        }

        return values;
    }

    // Accepts the bounds in either order.
    private boolean isInRange(double maxValue, double minValue, double val) {
        // With min 10 and max 0 the swapped branch accepts 5 and both ends, 0 and 10, but rejects
        // 11.
        if (minValue > maxValue) {
            return val >= maxValue && val <= minValue;
        } else {
            return val >= minValue && val <= maxValue;
        }
    }
}
