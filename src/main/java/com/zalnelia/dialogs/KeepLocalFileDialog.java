/*
 * Asks whether local copies of selected items should be kept or removed, with an optional "do it
 * always" checkbox, and reports the answer to the hosting activity. showDialog packs every input
 * into the fragment arguments, onAttach takes the activity as the listener, and onCreateDialog
 * builds an AlertDialog from a custom layout. The arguments bundle also holds the live checkbox
 * state. onClick reads that state back with the items and the tag, calls the matching listener
 * method and dismisses the dialog.
 */
package com.zalnelia.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zalnelia.SelectedItems;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.StringUtils;

public class KeepLocalFileDialog extends DialogFragment
        implements View.OnClickListener {

    /**
     * Tag value that callers can pass through showDialog to identify this request in the listener
     * callbacks.
     */
    public static final int TAG_KEEP_OR_DELETE_LOCAL_FILE = 1;


    /**
     * Implemented by the host activity. Both calls carry the tag, the checkbox state and the items
     * given to showDialog.
     */
    public interface OnKeepRemoveListener {
        void onUserConfirmedKeep(int tag, boolean doItAlways,
                                     SelectedItems selectedItems, String[] existOnLocalItems);

        void onUserConfirmedRemove(int tag, boolean doItAlways,
                                    SelectedItems selectedItems, String[] existOnLocalItems);
    }


    /**
     * Buttons of this instance's dialog, which onClick compares against.
     */
    private Button keepButton;
    private Button removeButton;


    public static final int ACTION_KEEP = 1;
    public static final int ACTION_REMOVE = 2;
    public static final int ACTION_NONE = -1;

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_NEGATIVE_BUTTON_TEXT = "negative_button_text";
    private static final String ARG_POSITIVE_BUTTON_TEXT = "positive_button_text";
    private static final String ARG_SELECTED_ITEMS = "selected_items";
    private static final String ARG_EXIST_ON_LOCAL_ITEMS = "exist_on_local_items";
    private static final String ARG_CHECKBOX_TEXT = "checkbox_text";
    private static final String ARG_CHECKBOX_STATE = "checbox_state";
    private static final String ARG_TAG = "tag";



    /**
     * Set in onAttach; onClick relies on it being there.
     */
    private OnKeepRemoveListener mListener;

    public static void showDialog(FragmentManager fragmentManager,
                                  int tag,
                                  String title,
                                  String message,
                                  String positiveButtonText,
                                  String negativeButtonText,
                                  String checkBoxText,
                                  boolean checkBoxState,
                                  SelectedItems selectedItems,
                                  String[] existOnLocalItems) {

        KeepLocalFileDialog dialog = new KeepLocalFileDialog();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
        args.putParcelable(ARG_SELECTED_ITEMS, selectedItems);
        // A null array is not stored, so getStringArray in onClick returns null for it.
        if (existOnLocalItems != null) {
            args.putStringArray(ARG_EXIST_ON_LOCAL_ITEMS, existOnLocalItems);
        }
        args.putString(ARG_CHECKBOX_TEXT, checkBoxText);
        args.putBoolean(ARG_CHECKBOX_STATE, checkBoxState);
        args.putInt(ARG_TAG, tag);

        dialog.setArguments(args);
        dialog.show(fragmentManager, "confirmationDialog");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The activity must implement OnKeepRemoveListener, otherwise attaching throws with
            // the activity named in the message.
            mListener = (OnKeepRemoveListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUserConfirmedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString(ARG_TITLE);
        String message = getArguments().getString(ARG_MESSAGE);
        String negativeButtonText = getArguments().getString(ARG_NEGATIVE_BUTTON_TEXT);
        String positiveButtonText = getArguments().getString(ARG_POSITIVE_BUTTON_TEXT);
        String checkBoxText = getArguments().getString(ARG_CHECKBOX_TEXT);
        boolean checkBoxState = getArguments().getBoolean(ARG_CHECKBOX_STATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout dialogView = (LinearLayout)
                inflater.inflate(R.layout.dialog_keep_file, null);

        builder.setView(dialogView);
        // With an empty or null title no title is set. Empty message and button texts likewise
        // leave the layout's own text in place.
        if (!StringUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!StringUtils.isEmpty(message)) {
            TextView tvMessage = dialogView.findViewById(R.id.textHeader);
            tvMessage.setText(message);
        }

        // The remove button takes the negative text and the keep button takes the positive text.
        removeButton = dialogView.findViewById(R.id.buttonRemove);
        if (!StringUtils.isEmpty(negativeButtonText)) {
            removeButton.setText(negativeButtonText);
        }

        keepButton = dialogView.findViewById(R.id.buttonKeep);
        if (!StringUtils.isEmpty(positiveButtonText)) {
            keepButton.setText(positiveButtonText);
        }

        keepButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);

        // Without checkbox text the checkbox is left as in the layout, and the listener still
        // receives the state passed to showDialog.
        if (!StringUtils.isEmpty(checkBoxText)) {
            AppCompatCheckBox checkBox = dialogView.findViewById(R.id.cbDoItAlways);
            checkBox.setText(checkBoxText);
            checkBox.setChecked(checkBoxState);
            // Writing the state back into the arguments lets onClick see the latest value and
            // keeps it with the fragment's saved arguments.
            checkBox.setOnClickListener(v ->
                    getArguments().putBoolean(ARG_CHECKBOX_STATE, ((CheckBox) v).isChecked()));
        }

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        Bundle args = getArguments();
        SelectedItems selectedItems = args.getParcelable(ARG_SELECTED_ITEMS);
        String[] existOnLocalItems = args.getStringArray(ARG_EXIST_ON_LOCAL_ITEMS);
        boolean doItAlwaysChecked = args.getBoolean(ARG_CHECKBOX_STATE);
        int tag = args.getInt(ARG_TAG);

        // Any click other than on the keep button, which here means the remove button, counts as
        // remove.
        if (view == keepButton) {
            mListener.onUserConfirmedKeep(tag, doItAlwaysChecked, selectedItems, existOnLocalItems);
        } else {
            mListener.onUserConfirmedRemove(tag, doItAlwaysChecked, selectedItems, existOnLocalItems);
        }
        // Dismissal comes after the callback, so the listener runs while the dialog is still
        // showing.
        getDialog().dismiss();
    }

}
