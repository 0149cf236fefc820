/*
 * Shows a name-entry dialog for a new directory and passes the trimmed text to its owner, which
 * has to implement OnUserNewDirNameInputListener. Both factory overloads build the same dialog
 * through the inherited makeDialog and differ only in where the context comes from. The owner is
 * cast only when the button is pressed. An owner that does not implement the interface therefore
 * fails at click time, with a ClassCastException naming it. After a successful callback the dialog
 * is hidden.
 */
package com.zalnelia.download;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zalnelia.dialogs.ItemNameDialog;

public class ItemNameNewDirDialog extends ItemNameDialog {

    private OnUserNewDirNameInputListener mListener;

    /**
     * Uses the fragment's activity as context, so the fragment has to be attached when this is
     * called.
     */
    public static void newInstance(final Fragment owner, String folderPath, String folderName) {
        final ItemNameNewDirDialog dialog = new ItemNameNewDirDialog();
        dialog.makeDialog(owner.getActivity(), folderPath, folderName, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    OnUserNewDirNameInputListener activity = (OnUserNewDirNameInputListener) owner;
                    // Surrounding whitespace is trimmed; an empty field reaches the listener as
                    // "".
                    activity.onUserNewDirNameInputed(dialog.editName.getText().toString().trim());
                } catch (ClassCastException e) {
                    throw new ClassCastException(owner.toString() + " must implement onUserNewNameInputed");
                }
                // Reached only when the callback returns normally, so a failing cast or callback
                // leaves the dialog showing.
                dialog.dialog.hide();
            }
        }).show();
    }

    /**
     * Same flow as the Fragment overload, with the activity itself as both context and listener.
     */
    public static void newInstance(final Activity owner, String folderPath, String folderName) {
        final ItemNameNewDirDialog dialog = new ItemNameNewDirDialog();
        dialog.makeDialog(owner, folderPath, folderName, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    OnUserNewDirNameInputListener activity = (OnUserNewDirNameInputListener) owner;
                    activity.onUserNewDirNameInputed(dialog.editName.getText().toString().trim());
                } catch (ClassCastException e) {
                    throw new ClassCastException(owner.toString() + " must implement onUserNewNameInputed");
                }
                dialog.dialog.hide();
            }
        }).show();
    }

    public interface OnUserNewDirNameInputListener {
        void onUserNewDirNameInputed(String name);
    }
}
