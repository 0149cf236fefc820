/*
 * Shows the backup-choice dialog from DialogBackup with the backup title and a caller-supplied
 * listener.
 */
package com.zalnelia.dialogs;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;

public class DailyBackingUpDialog extends DialogBackup {

    /**
     * The title comes from the application context, so no activity is needed to build it. The
     * listener is set on a field rather than in the arguments, so a dialog the framework rebuilds
     * has none.
     */
    public static void show(DialogBackUpListener dialogBackUpListener, FragmentManager fm) {
        Context context = PackageUtils.getAppContext();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, context.getString(R.string.dialog_backup_title));
        DailyBackingUpDialog newDialog = DailyBackingUpDialog.newInstance(args);
        newDialog.dialogBackUpListener = dialogBackUpListener;
        newDialog.show(fm, DailyBackingUpDialog.class.getName());
    }

    /**
     * Private factory that only attaches the prepared Bundle to a new fragment.
     */
    private static DailyBackingUpDialog newInstance(Bundle bundle) {
        DailyBackingUpDialog fragment = new DailyBackingUpDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

}
