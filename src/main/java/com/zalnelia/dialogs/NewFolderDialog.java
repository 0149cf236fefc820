/*
 * Builds and shows a plain Dialog that asks for a folder name and passes the trimmed name to the
 * hosting activity, which must implement the listener interface. OK stays enabled only while the
 * trimmed text is non-empty. newInstance allows one open dialog at a time through a static weak
 * reference. makeDialog builds the views and handlers, and the class itself watches the text
 * field. reset clears the handlers, the listener, the dialog and that reference when the dialog
 * closes.
 */
package com.zalnelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.StringUtils;

import java.lang.ref.WeakReference;

public class NewFolderDialog implements TextWatcher {
    private static final String TAG = "NewFolderDialog";

    private TextView dialogTitle;
    private Button btnOk, btnCancel;
    private EditText editFolderName;

    private Dialog mDialog;
    private OnUserNewFolderNameInputListener mListener;

    /**
     * Static weak handle that allows only one open instance. It is cleared when the dialog is
     * dismissed in any way, so a new dialog can open afterwards.
     */
    private static WeakReference<NewFolderDialog> activeDialog;

    public interface OnUserNewFolderNameInputListener {
        void onUserNewFolderNameInputed(String folderName);
    }

    public NewFolderDialog() {
    }

    /**
     * True only while a reference exists and its dialog object has not been collected.
     */
    private static boolean isActive() {
        return activeDialog != null && activeDialog.get() != null;
    }

    public static void newInstance(Activity activity, String title) {
        // A titleRes of 0 keeps the title text from the layout, because makeDialog sets a title
        // only for values above zero.
        newInstance(activity, title, 0);
    }

    public static void newInstance(Activity activity, String title, int titleRes) {
        if (!isActive()) {
            NewFolderDialog newFolderDialog = new NewFolderDialog();
            activeDialog = new WeakReference<NewFolderDialog>(newFolderDialog);
            newFolderDialog.makeDialog(activity, title, titleRes).show();
        } else {
            Log.w(TAG, "Dialog already opened");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text listener stays attached after reset, so the check skips edits once the dialog
        // has been cleared.
        if (mDialog != null) {
            setOkButtonEnabled();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    private void setOkButtonEnabled() {
        // Whitespace-only input counts as empty: "  " trims to "" and leaves OK disabled.
        btnOk.setEnabled(editFolderName.getText() != null && !StringUtils.isEmpty(editFolderName.getText().toString().trim()));
    }

    private void initEditText(String title) {
        editFolderName.getBackground().setColorFilter(mDialog.getContext().getResources().getColor(R.color.dialog_edit_line_color), PorterDuff.Mode.SRC_ATOP);
        editFolderName.addTextChangedListener(this);

        // A given name is prefilled and fully selected so typing replaces it, and OK is enabled at
        // once when that name is non-blank.
        if (title != null) {
            editFolderName.setText(title);
            editFolderName.selectAll();
            setOkButtonEnabled();
        }
    }

    private Dialog makeDialog(Activity activity, String title, int titleRes) {
        // A second call on the same object returns the existing dialog instead of building
        // another.
        if (mDialog != null) {
            Log.w(TAG, "Dialog already created");
            return mDialog;
        }

        mDialog = new Dialog(activity);
        // Asks for the soft keyboard to be shown whenever the dialog window has focus.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View layout = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_layout, null, false);
        // Taps outside the dialog do not close it, so it ends only through a button or another
        // dismiss path such as the back key.
        mDialog.setCanceledOnTouchOutside(false);
        // Runs reset when the dialog closes by a path other than the buttons; the null check skips
        // it once a button handler has already cleared mDialog.
        mDialog.setOnDismissListener(d -> {
            if (mDialog != null)
                reset();
        });
        mDialog.setContentView(layout);

        // A host activity that does not implement the listener fails here with a
        // ClassCastException naming the activity.
        try {
            mListener = (OnUserNewFolderNameInputListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement NewFolderDialogListener");
        }

        // find controls
        editFolderName = layout.findViewById(R.id.editName);
        dialogTitle = layout.findViewById(R.id.dialogTitle);
        if (titleRes > 0)
            dialogTitle.setText(titleRes);

        btnCancel = layout.findViewById(R.id.btnCancel);
        btnOk = layout.findViewById(R.id.btnOk);

        // bind events
        btnCancel.setOnClickListener(v -> {
            // Cancel closes without notifying the listener.
            mDialog.cancel();
            reset();
        });
        // The listener receives the trimmed name before the dialog closes.
        btnOk.setOnClickListener(v -> {
            if (mListener != null)
                mListener.onUserNewFolderNameInputed(editFolderName.getText().toString().trim());
            mDialog.dismiss();
            reset();
        });

        // set disable ok button
        btnOk.setEnabled(false);

        initEditText(title);

        return mDialog;
    }

    /**
     * Clearing activeDialog lets newInstance open a new dialog afterwards, and dropping the
     * listener stops further calls into the activity.
     */
    private void reset() {
        btnCancel.setOnClickListener(null);
        btnOk.setOnClickListener(null);
        mListener = null;
        mDialog = null;
        activeDialog = null;
    }
}
