/*
 * Dialog showing the current version's notes, titled with the version and closed by its OK button.
 */
package pl.pw.btool;

import android.app.Dialog;
import android.content.Context;

import pl.pw.btool.utils.AppVersion;

/**
 * The notes of the current version, opened from the dashboard's version line and menu.
 */
public class DialogWhatsNew extends Dialog {

    public DialogWhatsNew(Context context) {
        super(context);
        setContentView(R.layout.dialog_whats_new);
        setTitle(context.getString(R.string.lbl_whats_new) + " " + AppVersion.get(context));
        findViewById(R.id.btn_dialog_ok).setOnClickListener(v -> dismiss());
    }
}
