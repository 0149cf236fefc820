/*
 * Builds a plain Dialog with a title, a name field and OK/Cancel buttons, and keeps OK enabled
 * only while the trimmed text is non-empty. makeDialog inflates the layout and stores the widgets,
 * then initEditText fills the field and preselects the name. The class itself watches text changes
 * to refresh the OK state. getInputedName and hide act on the last dialog made, so makeDialog must
 * run before them.
 */
package com.zalnelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.StringUtils;

public class ItemNameDialog implements TextWatcher {

    protected Dialog dialog;
    protected EditText editName;
    private Activity mActivity;
    /**
     * Set only at the end of makeDialog. Text set while the dialog is being built therefore does
     * not toggle OK through the watcher.
     */
    private Dialog mDialog;
    private Button btnOk;

    public static void newInstance(Activity activity,
                                   String title,
                                   String name,
                                   View.OnClickListener okButtonListener) {

        ItemNameDialog dialog = new ItemNameDialog();

        dialog.makeDialog(activity, title, name, okButtonListener).show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mDialog != null) {
            setOkButtonEnabled();
        }
    }

    private void setOkButtonEnabled() {
        // Example: input made of spaces only trims to empty and disables OK.
        btnOk.setEnabled(editName.getText() != null &&
                !StringUtils.isEmpty(editName.getText().toString().trim()));
    }

    private void initEditText(String name) {

        editName.getBackground().setColorFilter(
                mActivity.getResources().getColor(R.color.dialog_edit_line_color), PorterDuff.Mode.SRC_ATOP);
        editName.addTextChangedListener(this);

        // With an empty name, OK stays disabled from makeDialog until the user types.
        if (!StringUtils.isEmpty(name)) {
            editName.setText(name);
            String ext = LocalFileUtils.getExtension(name);
            if (!StringUtils.isEmpty(ext)) {
                // Selects the base name before the extension so that typing replaces it, using the
                // first place the extension occurs. If the extension is pdf, in report.pdf the
                // index is 6, so characters 0 to 6 ("report") are selected.
                int extIndex = name.indexOf("." + ext);
                editName.setSelection(0, extIndex);
            } else {
                editName.selectAll();
            }
            setOkButtonEnabled();
        }
    }

    public Dialog makeDialog(final Activity activity, String title,
                             String name, View.OnClickListener okButtonListener) {

        dialog = new Dialog(activity);
        // Asks for the keyboard to be visible as soon as the window shows.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Window features must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(layout);

        mActivity = activity;
        editName = layout.findViewById(R.id.editName);

        TextView dialogTitle = layout.findViewById(R.id.dialogTitle);
        dialogTitle.setText(title);

        Button btnCancel = layout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(view -> dialog.cancel());

        btnOk = layout.findViewById(R.id.btnOk);
        btnOk.setEnabled(false);
        // OK starts disabled. The caller's listener decides what OK does, including whether the
        // dialog closes.
        btnOk.setOnClickListener(okButtonListener);

        initEditText(name);
        mDialog = dialog;
        return dialog;
    }

    public String getInputedName () {
        return editName.getText().toString().trim();
    }

    public void hide() {
        dialog.hide();
    }
}
