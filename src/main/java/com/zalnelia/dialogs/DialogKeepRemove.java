/*
 * Shows a three-option radio choice (ask, keep, remove) and reports the picked option to a target
 * fragment. newInstance stores a request code and the starting action type as arguments, and
 * onCreate reads them back. onInitViews runs once the subclass has bound the widgets; it labels
 * the options and checks the one that matches. The first check change writes the new type into the
 * host activity's intent, passes that intent to the target fragment's onActivityResult and
 * dismisses the dialog.
 */
package com.zalnelia.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalnelia.components.material_widgets.RadioButton;
import com.zalnelia.lib.baseapp.R;

public class DialogKeepRemove extends DialogFragment {

    /**
     * Extra key for the chosen action type, used both in the arguments bundle and in the result
     * intent.
     */
    public static final String ARG_ACTION_TYPE = "action_type";


    public static final int ACTION_TYPE_ASK = 0;
    public static final int ACTION_TYPE_KEEP = 1;
    public static final int ACTION_TYPE_REMOVE = 2;


    public static final int DEFAULT_REQUEST_CODE = 55;
    private static final String ARG_REQUEST_CODE = "requestCode";

    private int mRequestCode;
    private int actionType;


    /**
     * Set by the subclass from the layout; these stay null until the view exists.
     */
    RadioButton radioKeep, radioRemove, radioAsk;

    TextView txtKeep, txtRemove, txtAsk;

    /**
     * The radio and text fields must be set before this runs. An actionType other than 0, 1 or 2
     * leaves all three radios unchecked.
     */
    void onInitViews() {
        txtAsk.setText(getContext().getString(R.string.account_keep_or_remove_ask,
                getString(R.string.app_base_name)));
        txtKeep.setText(getContext().getString(R.string.account_keep,
                getString(R.string.app_base_name)));
        txtRemove.setText(getContext().getString(R.string.account_remove,
                getString(R.string.app_base_name)));

        radioAsk.setChecked(actionType == ACTION_TYPE_ASK);
        radioKeep.setChecked(actionType == ACTION_TYPE_KEEP);
        radioRemove.setChecked(actionType == ACTION_TYPE_REMOVE);

        // Listeners are attached only after the starting checks, so setting the initial state
        // sends no result.
        radioAsk.setOnCheckedChangeListener(mCheckChangeListener);
        radioKeep.setOnCheckedChangeListener(mCheckChangeListener);
        radioRemove.setOnCheckedChangeListener(mCheckChangeListener);
    }

    protected CompoundButton.OnCheckedChangeListener mCheckChangeListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // All listeners are detached first, so the setChecked calls below cannot
                    // re-enter this method.
                    radioKeep.setOnCheckedChangeListener(null);
                    radioRemove.setOnCheckedChangeListener(null);
                    radioAsk.setOnCheckedChangeListener(null);
                    radioAsk.setChecked(buttonView == radioAsk);
                    radioRemove.setChecked(buttonView == radioRemove);
                    radioKeep.setChecked(buttonView == radioKeep);
                    // The result is written onto the activity's own intent object, so the extra
                    // stays on that intent after the dialog closes.
                    Intent intent = getActivity().getIntent();
                    // Example: tapping Keep leaves only radioKeep checked, so newActionType is 1.
                    int newActionType = radioAsk.isChecked() ? ACTION_TYPE_ASK
                            : radioKeep.isChecked() ? ACTION_TYPE_KEEP : ACTION_TYPE_REMOVE;
                    intent.putExtra(ARG_ACTION_TYPE, newActionType);
                    // Needs a target fragment set by the caller. Any change is reported with
                    // RESULT_OK.
                    getTargetFragment().onActivityResult(mRequestCode, Activity.RESULT_OK, intent);
                    getDialog().dismiss();
                }
            };


    public static DialogKeepRemove newInstance(int requestCode, int actionType) {
        // Returns the subclass, which binds the widgets and calls onInitViews. An instance of the
        // base class alone would keep those fields null.
        DialogKeepRemove fragment = new DialogKeepRemove_();
        Bundle b = new Bundle();
        b.putInt(ARG_REQUEST_CODE, requestCode);
        b.putInt(ARG_ACTION_TYPE, actionType);
        fragment.setArguments(b);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay 0, which gives the ask option and request code 0.
        if (getArguments() != null) {
            mRequestCode = getArguments().getInt(ARG_REQUEST_CODE);
            actionType = getArguments().getInt(ARG_ACTION_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_keep_remove, container, false);
        getDialog().setTitle(getString(R.string.account_keep_or_remove) + ":");
        return view;
    }



}
