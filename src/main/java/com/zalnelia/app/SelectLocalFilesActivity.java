/*
 * Hosts a SelectLocalFilesFragment for picking local files, photos or an avatar, and acts as its
 * link to the rest of the app. The static open methods build the launch intent with a start
 * folder, an optional destination id and a dialog type, and the hosted fragment reads these
 * extras. Dialog, upload and back callbacks are passed to the fragment found in R.id.fragment,
 * with fallback values when none is attached. The toolbar field is bound by
 * SelectLocalFilesActivity_, which the intent targets, when setContentView runs.
 */
package com.zalnelia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.zalnelia.SelectedItems;
import com.zalnelia.activities.StubPreviewableActivity;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.ConfirmationConfirmedEvent;
import com.zalnelia.controllers.AppPropsController;
import com.zalnelia.core.Utils;
import com.zalnelia.dialogs.ConfirmationDialog;
import com.zalnelia.dialogs.NewFolderDialog;
import com.zalnelia.fragments.IFragment;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.upload.IUploadDialog;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.ToolbarWithActionMode;

public class SelectLocalFilesActivity extends StubPreviewableActivity
        implements NewFolderDialog.OnUserNewFolderNameInputListener,
		ConfirmationDialog.OnUserConfirmedListener,
		IUploadDialog {

	ToolbarWithActionMode toolbarWithActionMode;

	AppPropsController mAppPropsController;

	/**
	 * Same values as the fragment's constants; the fragment compares the intent's dialog_type
	 * against these.
	 */
	public static final int DIALOG_TYPE_SELECT_FILES = 1;
	public static final int DIALOG_TYPE_SELECT_PHOTOS = 2;
	public static final int DIALOG_TYPE_SELECT_AVATAR = 3;

	private static Intent getIntent(Activity context, String folder, String destFolderUid, int dialogType) {
		Intent intent = new Intent(context, SelectLocalFilesActivity_.class);
		// An empty or null folder falls back to Utils.getDownloadsDir(false), so the list opens
		// there.
		intent.putExtra("folder_path", StringUtils.isEmpty(folder) ? Utils.getDownloadsDir(false) : folder);
		// A null id leaves the extra out, and the fragment's getStringExtra then yields null.
		if (destFolderUid != null) {
			intent.putExtra("folder_id", destFolderUid);
		}
		intent.putExtra("dialog_type", dialogType);
		return intent;
	}

	public static void open(Activity context, String folder, String destFolderUid, int dialogType) {
		Intent intent = getIntent(context, folder, destFolderUid, dialogType);
		// open uses request code 200 and openForAvatar uses 201, so the caller's onActivityResult
		// can tell the two apart.
		context.startActivityForResult(intent, 200);
	}

	public static void openForAvatar(Activity context) {
		Intent intent = getIntent(context, null, null, DIALOG_TYPE_SELECT_AVATAR);
		// Avatar mode also puts arg_multiselect_type 1 on the intent; the fragment sets the list's
		// multiselect type from the dialog type.
		intent.putExtra("arg_multiselect_type", 1);
		context.startActivityForResult(intent, 201);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On the subclass, setContentView binds toolbarWithActionMode, so setSupportActionBar has
		// to come after it.
		setContentView(R.layout.activity_select_local_files);
		ViewUtils.makeActivityCancellableOutside(this);
        setSupportActionBar(toolbarWithActionMode.getToolbar());
	}

    private SelectLocalFilesFragment findFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null && fragment instanceof SelectLocalFilesFragment) {
            return (SelectLocalFilesFragment) fragment;
        } else {
            return null;
        }
    }

    @Override
	public void onUserNewFolderNameInputed(String name) {
        SelectLocalFilesFragment fragment = findFragment();
        if (fragment != null) {
            fragment.onUserNewFolderNameInputed(name);
        }
    }

	@Override
	public void notifyDataCursorChanged() {
        SelectLocalFilesFragment fragment = findFragment();
        if (fragment != null) {
            fragment.notifyDataCursorChanged();
        }
	}

	@Override
	public String getCloudFolderId() {
        SelectLocalFilesFragment fragment = findFragment();
        if (fragment != null) {
            return fragment.getDestFolderId();
        } else {
            return null;
        }
	}

	@Override
	public int getDialogType() {
        SelectLocalFilesFragment fragment = findFragment();
        if (fragment != null) {
            return fragment.getDialogType();
        } else {
            // -1 matches none of the DIALOG_TYPE constants, which marks that no fragment is
            // attached.
            return -1;
        }
    }

	@Override
	public ActionMode startSupportActionMode(ActionMode.Callback callback) {
		// Action modes open inside the custom toolbar rather than the default action bar.
		return toolbarWithActionMode.startActionMode(callback);
	}

	@Override
	public void onBackPressed() {
        SelectLocalFilesFragment fragment = findFragment();
        if (fragment != null) {
            if (fragment instanceof IFragment) {
                IFragment fragment1 = (IFragment) fragment;
                // A true return means the fragment consumed the back press, so the activity stays
                // as it is.
                if (fragment1.onBackPressed()) {
                    return;
                }
            }
            getSupportFragmentManager()
                .beginTransaction()
                .remove(fragment)
                .commit();
            // Applies the removal at once, so the fragment is gone before super.onBackPressed
            // acts.
            getSupportFragmentManager().executePendingTransactions();
        }
		super.onBackPressed();
    }

	@Override
	public void onUserConfirmed(int requestCode, SelectedItems selectedItems) {
		// Only request code 0 is forwarded, as a ConfirmationConfirmedEvent on the bus; other
		// codes and the selected items are ignored.
		if (requestCode == 0) {
			BusProvider.getInstance().post(new ConfirmationConfirmedEvent());
		}
	}
}
