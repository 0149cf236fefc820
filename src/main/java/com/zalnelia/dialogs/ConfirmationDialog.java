/*
 * Shows a non-cancellable yes/no alert whose title, message, button labels, integer tag and
 * optional SelectedItems travel in the fragment's argument Bundle. A positive click reports the
 * tag and items to an OnUserConfirmedListener. That listener is either passed to showDialog or,
 * when none was given, taken from the host activity in onAttach. The tag lets one listener tell
 * apart which action was confirmed.
 */
package com.zalnelia.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zalnelia.SelectedItems;
import com.zalnelia.utils.StringUtils;

public class ConfirmationDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_NEGATIVE_BUTTON_TEXT = "negative_button_text";
    private static final String ARG_POSITIVE_BUTTON_TEXT = "positive_button_text";
    private static final String ARG_SELECTED_ITEMS = "selected_items";
    private static final String ARG_TAG = "tag";
    /**
     * Tags are consecutive ints, 0 for TAG_UPLOADING_DELETE up to 6 for TAG_CLEAR_FAVOURITES;
     * adding one means chaining from the last so values stay unique.
     */
    public static final int TAG_UPLOADING_DELETE = 0;
    public static final int TAG_LOGOUT = TAG_UPLOADING_DELETE + 1;
    public static final int TAG_UNSUBSCRIBE = TAG_LOGOUT + 1;
    public static final int TAG_ADD_FILES_TO_SEARCH = TAG_UNSUBSCRIBE + 1;
    public static final int TAG_FILE_PREVIEW = TAG_ADD_FILES_TO_SEARCH + 1;
    public static final int TAG_FILE_DELETE = TAG_FILE_PREVIEW + 1;
    public static final int TAG_CLEAR_FAVOURITES = TAG_FILE_DELETE + 1;
    private OnUserConfirmedListener mListener;

    /**
     * Variant without a listener: the host activity must implement OnUserConfirmedListener, or
     * onAttach throws ClassCastException.
     */
    public static void showDialog(
            FragmentManager fm,
            int tag,
            String title,
            String message,
            String positiveButtonText,
            String negativeButtonText,
            SelectedItems selectedItems) {
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
        // A null selection leaves the key out, so onClick later reads null for items. A non-null
        // one is stored as a new SelectedItems built from the passed one.
        if (selectedItems != null) {
            args.putParcelable(ARG_SELECTED_ITEMS, new SelectedItems(selectedItems));
        }
        args.putInt(ARG_TAG, tag);
        confirmationDialog.setArguments(args);
        // Both overloads use the same fragment tag "confirmationDialog".
        confirmationDialog.show(fm, "confirmationDialog");
    }

    public static void showDialog(
            FragmentManager fm,
            int tag,
            String title,
            String message,
            String positiveButtonText,
            String negativeButtonText,
            SelectedItems selectedItems,
            OnUserConfirmedListener onUserConfirmedListener) {
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        // The listener is kept only in a field, not in the arguments. An instance the framework
        // rebuilds starts with mListener null, and onAttach then falls back to the activity.
        confirmationDialog.mListener = onUserConfirmedListener;
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
        if (selectedItems != null) {
            args.putParcelable(ARG_SELECTED_ITEMS, new SelectedItems(selectedItems));
        }
        args.putInt(ARG_TAG, tag);
        confirmationDialog.setArguments(args);
        confirmationDialog.show(fm, "confirmationDialog");
    }


    /**
     * Runs when the fragment attaches and keeps a listener supplied through showDialog. Only when
     * none was set does it cast the activity, rethrowing a failed cast with a message naming the
     * activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            if (mListener == null) {
                mListener = (OnUserConfirmedListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUserConfirmedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside touches cannot close the dialog, so the user must choose a button.
        setCancelable(false);
        String title = getArguments().getString(ARG_TITLE);
        String message = getArguments().getString(ARG_MESSAGE);
        String negativeButtonText = getArguments().getString(ARG_NEGATIVE_BUTTON_TEXT);
        String positiveButtonText = getArguments().getString(ARG_POSITIVE_BUTTON_TEXT);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        // A null or empty label falls back to the platform "no"/"yes" strings, e.g.
        // negativeButtonText "" shows the system "No".
        String textNegativeButton = StringUtils.isEmpty(negativeButtonText) ? getString(android.R.string.no) : negativeButtonText;
        String textPositiveButton = StringUtils.isEmpty(positiveButtonText) ? getString(android.R.string.yes) : positiveButtonText;
        builder.setMessage(message)
                .setPositiveButton(textPositiveButton, this)
                .setNegativeButton(textNegativeButton, this);
        return builder.create();
    }

    /**
     * Only the positive button reaches the listener; the negative button leaves the result
     * unreported. The tag and selection come from the arguments, so they match what showDialog
     * stored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            Bundle args = getArguments();
            SelectedItems selectedItems = args.getParcelable(ARG_SELECTED_ITEMS);
            mListener.onUserConfirmed(args.getInt(ARG_TAG), selectedItems);
        }
    }


    /**
     * Implemented by callers to act on a confirmed action; items is null when no selection was
     * passed.
     */
    public interface OnUserConfirmedListener {
        void onUserConfirmed(int tag, SelectedItems items);
    }
}
