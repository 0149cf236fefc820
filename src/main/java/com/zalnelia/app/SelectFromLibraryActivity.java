package com.zalnelia.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.zalnelia.activities.LibraryActivityFragment_;
import com.zalnelia.activities.PreviewableSplitActivity;
import com.zalnelia.bus.ActionModeStateChangedEvent;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.fragments.ILibraryFragment;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.upload.IUploadDialog;
import com.zalnelia.views.ToolbarWithActionMode;

/**
 * "Add from library": the library pages in picking mode (a tap selects a track) with Cancel and
 * Upload. Upload adds the tracks selected on the shown page to the destination playlist and
 * closes the picker; it is enabled only while tracks are selected.
 */
public class SelectFromLibraryActivity extends PreviewableSplitActivity implements IUploadDialog {

    ToolbarWithActionMode toolbarWithActionMode;

    Button uploadButton;

    Button cancelButton;

    /**
     * Destination playlist id, handed to the upload through getCloudFolderId.
     */
    String destFolderId;

    /**
     * With a fragment the picker is started from it, otherwise from the activity.
     */
    public static void open(Activity activity, String destFolderId, Fragment fragment) {
        (fragment != null ? SelectFromLibraryActivity_.intent(fragment) : SelectFromLibraryActivity_.intent(activity))
                .extra(ContentsLogic.EXTRA_FOLDER_ID, destFolderId)
                .start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated picker has destFolderId back from its saved state.
        if (savedInstanceState == null) {
            destFolderId = getIntent().getStringExtra(ContentsLogic.EXTRA_FOLDER_ID);
        }
        setContentView(R.layout.activity_select_from_library);
        // Set only on first creation; after recreation the fragment manager restores the master.
        if (savedInstanceState == null) {
            setMasterFragment(LibraryActivityFragment_.builder().build());
        }
    }

    /**
     * Runs once the views are bound.
     */
    protected void onAfterViews() {
        setSupportActionBar(toolbarWithActionMode.getToolbar());
        cancelButton.setOnClickListener(v -> finish());
        uploadButton.setOnClickListener(v -> upload());
    }

    private void upload() {
        Fragment master = getMasterFragment();
        // Before the master fragment exists, Upload does nothing.
        if (master == null) {
            return;
        }
        // The pager keeps neighbouring pages alive. Only the page with the user visible hint is
        // the one shown.
        for (Fragment page : master.getChildFragmentManager().getFragments()) {
            if (page instanceof ILibraryFragment && page.getUserVisibleHint()) {
                ((ILibraryFragment) page).onActionItemClicked(R.id.menu_upload);
                // Only the first visible page uploads, so a selection is never added twice.
                return;
            }
        }
    }

    @Override
    public boolean isDialog() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and paired with the unregister in onPause.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    public void onActionModeStateChanged(ActionModeStateChangedEvent event) {
        uploadButton.setEnabled(event.isOn);
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        return toolbarWithActionMode.startActionMode(callback);
    }

    @Override
    public String getCloudFolderId() {
        return destFolderId;
    }

    @Override
    public int getDialogType() {
        // Reports the same dialog type as picking local files.
        return SelectLocalFilesActivity.DIALOG_TYPE_SELECT_FILES;
    }
}
