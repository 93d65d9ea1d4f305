package pl.pw.btool;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ProgressDialog extends Dialog {

    private String text;
    private boolean cancelable;

    public ProgressDialog(Context context) {
        super(context);
        build();
    }

    /**
     * Relies on the layout set in build(), which the constructor always runs first.
     */
    public void setText(String text) {
        this.text = text;
        ((TextView) this.findViewById(R.id.tv_progress_text))
                .setText(text);
    }

    /**
     * The layout is built again, so the cancel button shows and works as the flag says; the flag
     * is not passed to super, so Dialog's own cancelable setting stays unchanged.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        build();
    }

    private void build() {
        this.setContentView(R.layout.dialog_progress);
        this.setTitle(this.getContext().getString(R.string.msg_wait));

        this.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (this.cancelable) {
            this.findViewById(R.id.btn_progress_dialog_cancel).setOnClickListener(v -> dismiss());
            this.findViewById(R.id.btn_progress_dialog_cancel).setVisibility(View.VISIBLE);
        }

        ((TextView) this.findViewById(R.id.tv_progress_text))
                .setText(text);
    }

    @Override
    public void onBackPressed() {
        if (cancelable) {
            super.onBackPressed();
        }
    }

}
