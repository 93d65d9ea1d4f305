/*
 * Builds ready-made dialogs for an activity; the only one tells the user that a feature is missing
 * in this edition.
 */
package pl.pw.btool.ui;

import android.app.Activity;
import android.app.AlertDialog;

import pl.pw.btool.R;

public class Dialogs {

    /**
     * Tells the user that the function needs the full version.
     */
    public static AlertDialog onlyInFullVersionDialog(Activity activity) {
        // The dialog is built but not shown, so the caller calls show(). The OK button has no
        // listener, so a tap only dismisses the dialog.
        return new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(activity.getString(R.string.msg_function_not_available))
                .setMessage(R.string.msg_only_in_full_version)
                .setPositiveButton(activity.getString(R.string.btn_ok), null)
                .create();
    }
}
