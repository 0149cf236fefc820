/*
 * Dialog for editing an email address, started with the current address and a request code. Saving
 * a changed, valid address puts it on the host activity's intent and hands that intent to the
 * target fragment's onActivityResult. Saving an unchanged address cancels, and saving an invalid
 * one shows an error and keeps the dialog open. newInstance returns the DialogChangeEmail_
 * subclass, and the view fields must be assigned before onInitViews runs.
 */
package com.zalnelia.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.StringUtils;

public class DialogChangeEmail extends DialogFragment {
    public static final String ARG_EMAIL = "email";
    private static final String ARG_REQUEST_CODE = "requestCode";

    private int mRequestCode;
    private String mEmail;

    public static DialogChangeEmail newInstance(int requestCode, String email) {
        DialogChangeEmail fragment = new DialogChangeEmail_();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Not assigned in this class; onInitViews dereferences every one of them.
     */
    MaterialEditText editEmail;
    Button buttonChange, buttonCancel;
    TextView textHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mEmail stays null and mRequestCode 0.
        if (getArguments() != null) {
            mEmail = getArguments().getString(ARG_EMAIL);
            mRequestCode = getArguments().getInt(ARG_REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_change_email, container, false);
    }

    private boolean validateEmail(String email) {
        return !StringUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    void onInitViews() {
        // Keeps the soft keyboard open while the dialog shows so the field can be edited at once.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        );
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        editEmail.setText(mEmail);
        buttonCancel.setOnClickListener(view -> getDialog().cancel());
        buttonChange.setOnClickListener(view -> {
            String email = editEmail.getText().toString();
            if (!email.equals(mEmail)) {
                if (validateEmail(email)) {
                    Intent intent = getActivity().getIntent();
                    intent.putExtra(ARG_EMAIL, email);
                    getTargetFragment().onActivityResult(mRequestCode, Activity.RESULT_OK, intent);
                    getDialog().dismiss();
                } else {
                    editEmail.setError(getActivity().getString(R.string.enter_valid_email));
                }
            } else {
                getDialog().cancel();
            }
        });
    }

}
