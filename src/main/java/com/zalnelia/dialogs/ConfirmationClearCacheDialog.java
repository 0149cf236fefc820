/*
 * Asks the user to confirm clearing the app cache in an alert dialog. Confirming starts the
 * cache-clearing service and logs a settings analytics event; declining only dismisses.
 */
package com.zalnelia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.services.ClearCacheService_;
import com.zalnelia.utils.GoogleAnalyticsUtils;

public class ConfirmationClearCacheDialog extends DialogFragment {


    public static ConfirmationClearCacheDialog newInstance() {
        return new ConfirmationClearCacheDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The platform "no" label is on the positive slot and only dismisses, while the "yes"
        // label sits on the negative slot and does the clearing, so the button roles here are the
        // reverse of their slot names.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirmation_clear_cache_dialog_title)
                .setMessage(R.string.confirmation_clear_cache_dialog_message)
                .setPositiveButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                .setNegativeButton(android.R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    // Started after dismiss with getActivity(), so it depends on the fragment
                    // still being attached when the button is pressed.
                    ClearCacheService_.intent(getActivity()).clearCache().start();
                    GoogleAnalyticsUtils.getInstance().eventAction("Settings", "Change settings - Clear cache");
                })
                .create();
    }
}
