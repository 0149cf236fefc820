/*
 * Runs a folder picker: onCreate reads the dialog type from the intent and, on first creation
 * only, puts a folders-only list fragment opened at the intent's folder id. The activity listens
 * on the bus only between onResume and onPause. On PlayListSelected it reads the list's current
 * folder and finishes with RESULT_OK, the caller's own extras and that folder's source id.
 * New-folder names and back presses are passed on to the list fragment, and action modes are drawn
 * in the toolbar.
 */
package com.zalnelia.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;
import com.zalnelia.activities.StubPreviewableActivity;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.PlayListSelected;
import com.zalnelia.core.CurrentFolder;
import com.zalnelia.dialogs.NewFolderDialog;
import com.zalnelia.fragments.BaseListFragment;
import com.zalnelia.fragments.CloudListFragment_;
import com.zalnelia.fragments.IFolderContent;
import com.zalnelia.fragments.IFragment;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.views.ToolbarWithActionMode;

/**
 * Picks the playlist (or folder) that items are copied, moved, added or downloaded to. It lists
 * the folders under the start folder; choosing one returns RESULT_OK with the request's extras
 * and the chosen folder's id. A new playlist can be made on the spot.
 */
public class SelectFolderActivity extends StubPreviewableActivity implements NewFolderDialog.OnUserNewFolderNameInputListener {

    /**
     * What the chosen folder is for; sent as its ordinal under ContentsLogic.EXTRA_DIALOG_TYPE.
     */
    public enum SelectDialogType {
        /**
         * NONE is also what fromInt gives for a missing or unknown value.
         */
        NONE,
        ADD_TO_ACCOUNT,
        DOWNLOAD;

        public int toInt() {
            return ordinal();
        }

        /**
         * Unknown values give NONE.
         */
        public static SelectDialogType fromInt(int value) {
            // Ordinals match the positions in values(), so 2 gives DOWNLOAD, while 7 or -1 match
            // nothing and fall through to NONE.
            for (SelectDialogType type : values()) {
                if (type.ordinal() == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /**
     * This key is given the same value as ARG_MODE when the list fragment is built.
     */
    private static final String NAVIGATION_MODE = "navigation_mode";
    /**
     * The chosen folder's source id is returned under this key, next to the copied request extras.
     */
    private static final String RESULT_FOLDER_ID = "select.folder.folder_id";

    private ToolbarWithActionMode toolbarWithActionMode;
    /**
     * This stays NONE until onCreate reads the intent.
     */
    private SelectDialogType selectDialogType = SelectDialogType.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);
        toolbarWithActionMode = findViewById(R.id.toolbarWithActionMode);
        setSupportActionBar(toolbarWithActionMode.getToolbar());

        Intent intent = getIntent();
        // A missing extra gives NONE.toInt(), which is 0, and so resolves to NONE.
        selectDialogType = SelectDialogType.fromInt(intent.getIntExtra(ContentsLogic.EXTRA_DIALOG_TYPE, SelectDialogType.NONE.toInt()));
        // After recreation the fragment manager restores the list itself, and replacing it would
        // reset it to the intent's start folder.
        if (savedInstanceState == null) {
            // The playlists mode reports a tapped folder (PlayListSelected) instead of opening it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, CloudListFragment_.builder()
                            .arg(BaseListFragment.ARG_MODE, BaseListFragment.MODE_MY_PLAYLIST)
                            .arg(NAVIGATION_MODE, BaseListFragment.MODE_MY_PLAYLIST)
                            .arg(BaseListFragment.ARG_VIEW_TYPE, BaseListFragment.VIEW_TYPE_ONLY_FOLDERS)
                            .arg(BaseListFragment.ARG_MUSIC_DIALOG_TYPE, selectDialogType.toInt())
                            .arg(BaseListFragment.ARG_FOLDER, intent.getStringExtra(ContentsLogic.EXTRA_FOLDER_ID))
                            .build())
                    .commit();
        }
    }

    public SelectDialogType getSelectDialogType() {
        return selectDialogType;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so PlayListSelected reaches this
        // activity only while it is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    private Fragment findFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Subscribe
    public void onPlayListSelected(PlayListSelected event) {
        Fragment fragment = findFragment();
        // The event carries no data, so the chosen folder is read from the shown fragment; any
        // other fragment type gives null.
        CurrentFolder folder = fragment instanceof IFolderContent ? ((IFolderContent) fragment).getCurrentFolder() : null;
        // Without a current folder the picker stays open and sets no result.
        if (folder == null) {
            return;
        }
        // All of the caller's extras, such as the dialog type and start folder id, are sent back
        // so the caller can match the result to its request.
        Intent result = new Intent().putExtras(getIntent());
        result.putExtra(RESULT_FOLDER_ID, folder.getSourceId());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onUserNewFolderNameInputed(String folderName) {
        Fragment fragment = findFragment();
        // If the shown fragment is not a listener, the typed name is dropped.
        if (fragment instanceof NewFolderDialog.OnUserNewFolderNameInputListener) {
            ((NewFolderDialog.OnUserNewFolderNameInputListener) fragment).onUserNewFolderNameInputed(folderName);
        }
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        // Action modes open inside the toolbar view instead of over the window.
        return toolbarWithActionMode.startActionMode(callback);
    }

    /**
     * The list goes back up first; at its start folder it cancels the picker itself.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = findFragment();
        // The fragment returns true when it handled back itself, for example by going up a folder.
        if (fragment instanceof IFragment && ((IFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
