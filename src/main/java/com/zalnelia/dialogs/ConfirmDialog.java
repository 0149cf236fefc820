/*
 * Builds and shows a no-title confirm dialog from the dialog_confirm_layout view, filling in a
 * title and message and wiring a cancel and an OK button. OK runs the caller's optional listener
 * and then closes the dialog, cancel just closes it, and a touch outside also cancels.
 */
package com.zalnelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;

public class ConfirmDialog {
    private Button btnOk;
    private Dialog mDialog;
    protected Dialog dialog;
    private Activity mActivity;

    /**
     * Creates a fresh ConfirmDialog per call and shows it at once; the instance is not returned to
     * the caller.
     */
    public static void newInstance(Activity activity, String title, String text,
                                   View.OnClickListener onClickOkListener) {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.makeDialog(activity, title, text, onClickOkListener).show();
    }

    private Dialog makeDialog(Activity activity, String title, String text,
                              View.OnClickListener onClickOkListener) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater ltInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout's root params come from the Dialog once
        // setContentView attaches it.
        View view = ltInflater.inflate(R.layout.dialog_confirm_layout, null, false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        mActivity = activity;

        TextView dialogTitle = view.findViewById(R.id.dialogTitle);
        dialogTitle.setText(title);
        TextView dialogText = view.findViewById(R.id.dialogText);
        dialogText.setText(text);
        Button buttonNo = view.findViewById(R.id.btnCancel);
        buttonNo.setOnClickListener((v) -> dialog.cancel());
        btnOk = view.findViewById(R.id.btnOk);
        // The caller's listener, if non-null, runs before the dialog closes, so it can still read
        // the dialog's views; a null listener makes OK act like cancel.
        btnOk.setOnClickListener((v) -> {
            if (onClickOkListener != null) {
                onClickOkListener.onClick(v);
            }
            dialog.cancel();
        });


        mDialog = dialog;
        return dialog;
    }

    /**
     * Relies on the dialog field set in makeDialog; calling hide before makeDialog throws
     * NullPointerException.
     */
    public void hide() {
        dialog.hide();
    }

}
