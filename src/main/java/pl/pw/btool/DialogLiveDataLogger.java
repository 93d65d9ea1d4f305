/*
 * Asks the user to confirm live data logging and lets them edit the output directory and the
 * sampling interval, passing each edit on at once through value listeners. The Builder copies its
 * settings into a new dialog and then calls buildDialog, which fills the fields and wires the
 * watchers and buttons. On show, the dialog either appears or, if the user earlier chose to hide
 * it, calls the confirm listener at once without showing anything. OK and Cancel each call their
 * listener before dismissing.
 */
package pl.pw.btool;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import pl.pw.btool.config.AppConfig;

public class DialogLiveDataLogger extends Dialog {
    
    public interface OnValueChangedListener<T> {
        void valueChanged(T newValue);
    }
    
    /**
     * This is the lower bound in milliseconds for the interval; any smaller value entered is
     * raised to it.
     */
    private static final int MIN_INTERVAL = 100;
    
    /**
     * The interval is held in milliseconds, while the input field shows it in seconds.
     */
    private int dataLoggingInterval = 1000;
    private String dataLoggingDir = "/";
    
    private DialogLiveDataLogger.OnValueChangedListener<Integer> intervalListener;
    private DialogLiveDataLogger.OnValueChangedListener<String> loggingDirListener;
    private View.OnClickListener onConfirmListener;
    private View.OnClickListener onCancelListener;
    
    public DialogLiveDataLogger(Context context) {
        super(context);
    }

    public DialogLiveDataLogger(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DialogLiveDataLogger(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Inicjalizuje działanie okienka.
     * Metoda z zewnątrz powinna wywołana wyłącznie przez Buildera.
     */
    public void buildDialog() {
        // The fields must already be set before this runs, because dataLoggingDir and
        // dataLoggingInterval are read below to fill the inputs.
        setContentView(R.layout.dialog_data_logging_confirmation);
        
        setTitle(this.getContext().getString(R.string.msg_confirmation));
        
        EditText etDataLoggingDir = findViewById(R.id.et_data_logging_dir);
        etDataLoggingDir.setText(dataLoggingDir);
        // The watcher is attached after setText, so filling in the initial value does not call the
        // listener, but every later edit does.
        etDataLoggingDir.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    // The field is updated before the listener is called, so it keeps the typed
                    // text even if that call throws; the exception is then only logged.
                    dataLoggingDir = charSequence.toString();
                    loggingDirListener.valueChanged(dataLoggingDir);
                }catch(Exception ex) {
                    Log.e("DataLogger", "Cannot get directory", ex);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        EditText etDataLoggingInterval = findViewById(R.id.et_data_logging_interval);
        // The value is shown in seconds, so 1000 ms appears as 1.0.
        etDataLoggingInterval.setText(String.valueOf((double) dataLoggingInterval / 1000.0));
        etDataLoggingInterval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    String intervalTxt = ((TextView)findViewById(R.id.et_data_logging_interval)).getText().toString();
                    double intervalSec = Double.parseDouble(intervalTxt);
                    // Seconds are converted to milliseconds and truncated: 0.25 gives 250, while
                    // 0.05 gives 50, which the check below raises to 100.
                    dataLoggingInterval = (int) (intervalSec * 1000);
                    if (dataLoggingInterval < MIN_INTERVAL) {
                        dataLoggingInterval = MIN_INTERVAL;
                    }
                    intervalListener.valueChanged(dataLoggingInterval);
                }catch(Exception ex) {
                    // Text that does not parse, such as an empty field during editing, ends up
                    // here. The stored interval keeps its last value and the listener is not
                    // called.
                    Log.e("DataLogger", "Cannot change interval", ex);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        Button btnOk = findViewById(R.id.btn_dialog_ok);
        btnOk.setOnClickListener(v -> {
            CheckBox chbHideLogConfirm = findViewById(R.id.cb_hide_log_confirm_dialog);
            // The hide choice is saved only on OK, so later calls to show skip the dialog; Cancel
            // never saves it.
            if (chbHideLogConfirm.isChecked()) {
                AppConfig config = AppConfig.getInstance(this.getContext());
                config.setValue(AppConfig.ConfigKey.LOG_HIDE_CONFIRM_DIALOG, true);
                config.saveConfig();
            }

            onConfirm();
            dismiss();
        });
        
        Button btnCancel = findViewById(R.id.btn_dialog_cancel);
        btnCancel.setOnClickListener(v -> {
            onCancel();
            dismiss();
        });
    }
    
    private void onConfirm() {
        if (onConfirmListener != null) {
            // Listeners are passed a null View, so they must not rely on their argument.
            onConfirmListener.onClick(null);
        }
    }

    private void onCancel() {
        if (onCancelListener != null) {
            onCancelListener.onClick(null);
        }
    }

    @Override
    public void show() {
        AppConfig config = AppConfig.getInstance(this.getContext());
        // When hiding is on, the dialog is never shown and confirmation is reported at once, so
        // callers get the same confirm path either way; in that case the cancel listener is never
        // called.
        if (config.getBoolean(AppConfig.ConfigKey.LOG_HIDE_CONFIRM_DIALOG)) {
            onConfirm();
            return;
        }

        super.show();
    }

    public static class Builder {
        private Context context;
        private String dataLoggingDir;
        private int dataLoggingInterval;
        private View.OnClickListener onConfirmListener;
        private View.OnClickListener onCancelListener;
        private DialogLiveDataLogger.OnValueChangedListener<Integer> intervalListener;
        private DialogLiveDataLogger.OnValueChangedListener<String> loggingDirListener;
        
        public DialogLiveDataLogger.Builder setContext(Context context) {
            this.context = context;
            return this;
        }
        
        public DialogLiveDataLogger.Builder setDataLoggingDir(String dataLoggingDir) {
            this.dataLoggingDir = dataLoggingDir;
            return this;
        }

        public DialogLiveDataLogger.Builder setDataLoggingInterval(int dataLoggingInterval) {
            this.dataLoggingInterval = dataLoggingInterval;
            return this;
        }

        public DialogLiveDataLogger.Builder setOnConfirmListener(View.OnClickListener onConfirmListener) {
            this.onConfirmListener = onConfirmListener;
            return this;
        }

        public DialogLiveDataLogger.Builder setOnCancelListener(View.OnClickListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }
        
        public DialogLiveDataLogger.Builder setIntervalListener(DialogLiveDataLogger.OnValueChangedListener<Integer> intervalListener) {
            this.intervalListener = intervalListener;
            return this;
        }

        public DialogLiveDataLogger.Builder setLoggingDirListener(DialogLiveDataLogger.OnValueChangedListener<String> loggingDirListener) {
            this.loggingDirListener = loggingDirListener;
            return this;
        }

        /**
         * onConfirm and onCancel check their listeners for null, so those two may be left unset.
         */
        public DialogLiveDataLogger build() {
            DialogLiveDataLogger dialog = new DialogLiveDataLogger(context);
            dialog.dataLoggingDir = this.dataLoggingDir;
            dialog.dataLoggingInterval = this.dataLoggingInterval;
            dialog.intervalListener = this.intervalListener;
            dialog.loggingDirListener = this.loggingDirListener;
            dialog.onConfirmListener = this.onConfirmListener;
            dialog.onCancelListener = this.onCancelListener;
            dialog.buildDialog();
            return dialog;
        }
        
    }
}
