/*
 * Drives the local file picker inside SelectLocalFilesActivity by hosting a LocalListFragment
 * child in R.id.select_files_content_frame. On first creation it reads the folder path,
 * destination id and dialog type from the activity's intent, and turns the dialog type into the
 * child's view type, multiselect mode and avatar filter. Menu, upload, new-folder and back events
 * go on to that child, and the Cancel and Upload bar shows only for file and photo selection.
 * SelectLocalFilesFragment_ binds the views and then calls afterView, and the upload button
 * follows action-mode events from the bus while the fragment is resumed.
 */
package com.zalnelia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.otto.Subscribe;
import com.zalnelia.bus.ActionModeStateChangedEvent;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.dialogs.NewFolderDialog;
import com.zalnelia.download.Helpers;
import com.zalnelia.fragments.IFragment;
import com.zalnelia.fragments.LocalListFragment;
import com.zalnelia.fragments.LocalListFragment_;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.CommonUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.ViewUtils;

public class SelectLocalFilesFragment extends Fragment
        implements NewFolderDialog.OnUserNewFolderNameInputListener, IFragment {

    public static final int DIALOG_TYPE_SELECT_FILES = 1;
    public static final int DIALOG_TYPE_SELECT_PHOTOS = 2;
    public static final int DIALOG_TYPE_SELECT_AVATAR = 3;

    public Button uploadButton;

    public Button cancelButton;

    public View actionsLayout;

    /**
     * Read from the intent only on first creation, and used only to build the child's arguments.
     */
    private String currentFolder = null;

    protected String destFolderId;
    public String getDestFolderId() {
        return destFolderId;
    }

    /**
     * Starts as file selection, then is overwritten from the intent or, in
     * SelectLocalFilesFragment_, from saved state.
     */
    protected int dialogType = SelectLocalFilesActivity.DIALOG_TYPE_SELECT_FILES;
    public int getDialogType() {
        return dialogType;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Lets the child list add its own menu items to this fragment's menu before the default
        // handling runs.
        LocalListFragment fragment = findLocalListFragment();
        if (fragment != null) {
            fragment.onCreateOptionsMenu(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LocalListFragment fragment = findLocalListFragment();
        if (fragment != null) {
            fragment.onPrepareOptionsMenu(menu);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_local_files, container, false);
    }

    /**
     * Needs uploadButton and cancelButton to be bound; SelectLocalFilesFragment_.onViewChanged
     * assigns them just before calling this.
     */
    public void afterView() {
        cancelButton.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });
        uploadButton.setOnClickListener(v -> {
            LocalListFragment fragment = findLocalListFragment();
            if (fragment != null) {
                // Upload reuses the list's own upload menu action, so the button and the menu item
                // take the same path.
                fragment.onActionItemClicked(R.id.menu_upload);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After re-creation the intent is not read again; destFolderId and dialogType come from
        // saved state instead.
        if (savedInstanceState == null) {
            Intent intent = getActivity().getIntent();
            currentFolder = intent.getStringExtra("folder_path");
            destFolderId = intent.getStringExtra("folder_id");
            dialogType = intent.getIntExtra("dialog_type", SelectLocalFilesActivity.DIALOG_TYPE_SELECT_FILES);
        }

        // The child manager restores an existing list after re-creation, so a new list is added
        // only when none is attached.
        if (findLocalListFragment() == null) {
            Bundle args = new Bundle();
            // Example: type 1 (files) gives view type 0 and multiselect type 2; type 2 (photos)
            // gives view type 2 and multiselect type 2; type 3 (avatar) gives view type 2,
            // multiselect type 1 and avatars only.
            args.putInt("arg_view_type", dialogType == SelectLocalFilesActivity.DIALOG_TYPE_SELECT_FILES ? 0 : 2);
            if (dialogType == SelectLocalFilesActivity.DIALOG_TYPE_SELECT_AVATAR) {
                args.putBoolean("arg_avatars_only", true);
                args.putInt("arg_multiselect_type", 1);
            } else {
                args.putInt("arg_multiselect_type", 2);
            }
            args.putString("arg_folder", currentFolder);

            Fragment fragment = LocalListFragment_.builder().build();
            fragment.setArguments(args);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.select_files_content_frame, fragment)
                    .commit();
        }

        // The button bar shows for types 1 and 2 and is hidden for avatar selection.
        ViewUtils.setVisible(actionsLayout, dialogType == SelectLocalFilesActivity.DIALOG_TYPE_SELECT_FILES
                || dialogType == SelectLocalFilesActivity.DIALOG_TYPE_SELECT_PHOTOS);
    }

    private LocalListFragment findLocalListFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.select_files_content_frame);
        if (fragment instanceof LocalListFragment) {
            return (LocalListFragment) fragment;
        } else {
            return null;
        }
    }

    @Override
    public void onUserNewFolderNameInputed(String folderName) {
        // Ignored when the fragment is detached or when CommonUtils.checkItemName rejects the
        // name.
        if (getActivity() == null || !CommonUtils.checkItemName(folderName)) {
            return;
        }

        LocalListFragment fragment = findLocalListFragment();
        if (fragment != null) {
            String parentPath = fragment.getCurrentFolderArg();
            // The folder is created under the list's current folder, and only on success is the
            // list's loader restarted with the new folder's full path.
            if (LocalFileUtils.createNewFolder(parentPath, folderName)) {
                fragment.restartFolderContentsLoader(Helpers.getFullPath(fragment.getCurrentFolderArg(), folderName));
            }
        }
    }

    public void notifyDataCursorChanged() {
        findLocalListFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so bus events arrive only between onResume and onPause.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onActionModeStateChanged(ActionModeStateChangedEvent event) {
        // Upload is enabled only while action mode is on.
        uploadButton.setEnabled(event.isOn);
    }

    @Override
    public boolean onBackPressed() {
        LocalListFragment fragment = findLocalListFragment();
        // The cast relies on LocalListFragment implementing IFragment; with no child, back is not
        // consumed.
        return fragment != null && ((IFragment) fragment).onBackPressed();
    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }
}
