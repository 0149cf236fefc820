/*
 * Shows the backup-in-progress form of DialogBackup. show resolves the backup title from the
 * application context, stores it in the arguments under extra_title, attaches the listener to the
 * new instance and shows it tagged with the class name.
 */
package com.zalnelia.dialogs;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;

public class NowBackingUpDialog extends DialogBackup {

    public static void show(DialogBackUpListener dialogBackUpListener, FragmentManager fragmentManager){
        Context context = PackageUtils.getAppContext();

        Bundle bundle = new Bundle();
        bundle.putString("extra_title", context.getString(R.string.dialog_backup_title));
        NowBackingUpDialog dialog = NowBackingUpDialog.newInstance(bundle);
        dialog.dialogBackUpListener = dialogBackUpListener;

        dialog.show(fragmentManager, NowBackingUpDialog.class.getName());
    }

    /**
     * Only show uses this factory, so every instance it creates carries the title argument.
     */
    private static NowBackingUpDialog newInstance( Bundle arguments) {
        NowBackingUpDialog dialog = new NowBackingUpDialog();
        dialog.setArguments(arguments);
        return dialog;
    }
}
