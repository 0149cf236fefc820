/*
 * Shows the restore form of DialogBackup. show resolves the restore title from the application
 * context, stores it in the arguments under extra_title, attaches the listener to the new instance
 * and shows it tagged with the class name.
 */
package com.zalnelia.dialogs;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;

public class RestoreBackUpDialog extends DialogBackup {

    public static void show(DialogBackUpListener dialogBackUpListener, FragmentManager fragmentManager){
        Context context = PackageUtils.getAppContext();

        Bundle bundle = new Bundle();
        bundle.putString("extra_title", context.getString(R.string.dialog_restore_title));
        RestoreBackUpDialog dialog = RestoreBackUpDialog.newInstance(bundle);
        dialog.dialogBackUpListener = dialogBackUpListener;

        dialog.show(fragmentManager, RestoreBackUpDialog.class.getName());
    }

    /**
     * Only show uses this factory, so every instance it creates carries the title argument.
     */
    private static RestoreBackUpDialog newInstance( Bundle arguments) {
        RestoreBackUpDialog dialog = new RestoreBackUpDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

}
