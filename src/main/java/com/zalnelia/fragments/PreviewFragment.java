/*
 * Shows one item, identified by its source id, from a contents cursor owned by the host activity
 * or by a host details fragment, and drives the toolbar menu for that item. The source id and the
 * item's cached cursor position survive recreation through the saved state bundle. When the
 * fragment becomes the visible one, notifySelected reports its id to the activity and refreshes
 * the UI, which re-evaluates menu item visibility. The menu chosen depends on where the item came
 * from and on its parent folder's permissions. Clicks are dispatched to ContentsLogic with the
 * cursor moved onto the item.
 */
package com.zalnelia.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.download.Helpers;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.views.ToolbarWithActionMode;

public class PreviewFragment
        extends Fragment
        implements IPreviewFragment {

    private static final String TAG = "PreviewFragment";

    static final String STATE_SOURCE_ID = "source_id";
    static final String STATE_CURSOR_POSITION = "cursor_position";

    protected IPreviewableActivity mListener;

    private String mSourceId = null;
    /**
     * -1 marks no known position; updateCursorPosition also sets it when no cursor is available.
     */
    private int mCursorPosition = -1;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        outState.putString(STATE_SOURCE_ID, mSourceId);
        outState.putInt(STATE_CURSOR_POSITION, mCursorPosition);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the pair written in onSaveInstanceState; with no saved state the current
            // values stay.
            mSourceId = savedInstanceState.getString(STATE_SOURCE_ID);
            mCursorPosition = savedInstanceState.getInt(STATE_CURSOR_POSITION);
        }
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement IPreviewableActivity; any other activity fails
            // attachment with ClassCastException.
            mListener = (IPreviewableActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the methods below check it and then do nothing or return null.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a fragment the user can see reports itself as selected, so fragments resumed while
        // hidden do not take over the selection.
        if (getUserVisibleHint()) {
            notifySelected();
        }
    }

    @Override
    public String getSourceId() {
        return mSourceId;
    }

    @Override
    public void setSourceId(String sourceId) {
        // The change hook fires only for a different id, but the position is refreshed on every
        // call, so it follows cursor changes even when the id stays the same.
        if (!StringUtils.equals(mSourceId, sourceId)) {
            mSourceId = sourceId;
            onSourceIdChanged();
        }
        updateCursorPosition();
    }

    public int getCursorPosition() {
        return mCursorPosition;
    }

    public void setCursorPosition(int position) {
        mCursorPosition = position;
    }

    @Override
    public void onSourceIdChanged() {
    }

    protected void updateCursorPosition() {
        if (mListener != null) {
            ContentsCursor cuContentsCursor;
            // The host details fragment's cursor takes precedence over the activity's. While
            // detached nothing changes, so the last position stays.
            IDetailsFragment detailsFragment = getHostFragment();
            if (detailsFragment != null) {
                cuContentsCursor = detailsFragment.getContentsCursor();
            } else {
                cuContentsCursor = mListener.getContentsCursor();
            }
            if (cuContentsCursor != null) {
                mCursorPosition = cuContentsCursor.getSourceIdPosition(getSourceId());
            } else {
                mCursorPosition = -1;
            }
        }
    }

    // is the fragment from sourceId requires updating
    @Override
    public boolean needUpdate(ContentsCursor contentsCursor) {
        // True when there is no cursor or when the item's position differs from the cached one;
        // for example, cached 3 with the id now at 5 returns true.
        return (contentsCursor == null) || (contentsCursor.getSourceIdPosition(getSourceId()) != getCursorPosition());
    }

    @Override
    public void notifyDataCursorChanged() {
        updateUI();
    }

    @Override
    public void updateUI() {
        prepareOptionsMenu();
    }

    public Toolbar getToolbar() {
        Toolbar toolbar = null;
        IDetailsFragment detailsFragment = getHostFragment();
        if (detailsFragment != null) {
            toolbar = detailsFragment.getToolbar();
        }
        return toolbar;
    }

    public ToolbarWithActionMode getToolbarWithActionMode() {
        ToolbarWithActionMode toolbarWithActionMode = null;
        IDetailsFragment detailsFragment = getHostFragment();
        if (detailsFragment != null) {
            toolbarWithActionMode = detailsFragment.getToolbarWithActionMode();
        }
        return toolbarWithActionMode;
    }

    public IDetailsFragment getHostFragment() {
        if (mListener != null) {
            // Any result that is not an IDetailsFragment, including null, gives null.
            Fragment fragment = mListener.getDetailsFragment(true);
            if (fragment instanceof IDetailsFragment) {
                return (IDetailsFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public void notifySelected() {
        if (mListener != null) {
            mListener.setSelectedPreviewSourceId(getSourceId());
        }

        // With a host details fragment, the host refreshes; otherwise this fragment updates its
        // own menu.
        IDetailsFragment detailsFragment = getHostFragment();
        if (detailsFragment != null) {
            detailsFragment.updateUI();
        } else {
            updateUI();
        }
    }

    public Uri getUri () {
        return (mListener != null) ? mListener.getContentsCursorUri() : null;
    }

    public ContentsCursor getCursorOnPosition() {
        if (mListener != null) {
            ContentsCursor ccontentsCursor = mListener.getContentsCursor();
            if (ccontentsCursor != null) {
                // Moves the activity's shared cursor onto this item and returns that same cursor,
                // so callers read the item's fields from it. When the id is absent, the miss is
                // logged and null is returned.
                if (ccontentsCursor.moveToSourceId(getSourceId())) {
                    return ccontentsCursor;
                }
                Log.e(TAG, "No item in cursor with sourceId = " + getSourceId());
            }
        }
        return null;
    }

    @Override
    public void freeResources() {
        // nothing to do
    }

    @Override
    public boolean onBackPressed() {
        // nothing to do
        return false;
    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }

    public boolean createOptionsMenu() {
        boolean result = false;

        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            // Read-only is the default, and it is also used when no cursor row matches.
            int idMenu = R.menu.preview_menu_read_only;
            ContentsCursor cursor = getCursorOnPosition();
            if (cursor != null) {
                // A local file kept under the app root folder gets its own menu and skips the
                // permission check.
                if (LocalFileUtils.isLocalFileId(cursor.getSourceId())
                        && cursor.getPath().startsWith(Helpers.getAppRootFolderPath())) {
                    idMenu = R.menu.preview_menu_local_stayed;
                } else {
                    String rights = null;

                    // Search results outside favourites and my files count as owner rights.
                    if (cursor.isFromSearch() && !cursor.isFromSearchInFavOrMyFiles()) {
                        rights = "owner";
                    } else {
                        if (cursor.getParentId() != null) {
                            CloudFolder folder = cursor.getParentFolder();
                            if (folder == null) {
                                // When the cursor holds no parent folder, the folder is fetched
                                // through FolderProcessor by parent id.
                                folder = FolderProcessor.getCloudFolderAndSyncContents(cursor.getParentId());
                            }
                            if (folder != null) {
                                rights = folder.getUserPermissions();
                            } else {
                                rights = "read";
                            }
                        } else {
                            rights = "read";
                        }
                    }

                    // Any value other than exactly "read", including null permissions, selects the
                    // full preview menu; for example, "owner" gives preview_menu.
                    if (!"read".equals(rights)) {
                        idMenu = R.menu.preview_menu;
                    }
                }
            }

            Menu menu = toolbar.getMenu();
            // Clearing first stops items from piling up when the menu is inflated again.
            menu.clear();
            toolbar.inflateMenu(idMenu);
            // Returns false only when there is no toolbar to fill.
            result = true;
        }
        return result;
    }

    public boolean prepareOptionsMenu() {
        boolean result = false;

        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            Menu menu = toolbar.getMenu();

            // Each lookup can give null because the inflated menu resource may not contain that
            // item, hence the checks below.
            MenuItem addToAccount = menu.findItem(R.id.menu_add_to_account);
            MenuItem copyMoveItem = menu.findItem(R.id.menu_copy_move);
            MenuItem shareLinkItem = menu.findItem(R.id.menu_share_link);
            MenuItem downloadItem = menu.findItem(R.id.menu_download);
            MenuItem propertiesItem = menu.findItem(R.id.open_details);
            MenuItem renameItem = menu.findItem(R.id.menu_rename);
            MenuItem deleteItem = menu.findItem(R.id.menu_delete);

            ContentsCursor cursor = getCursorOnPosition();
            boolean isLocal = (cursor != null) && cursor.isLocalFile();
            // Items downloaded from a search also count as search items.
            boolean isFromSearch = (cursor != null) && ((cursor.isFromSearch() && !cursor.isFromSearchInFavOrMyFiles()) ||
                    cursor.isDownloadedFromSearch());

            // With no matching cursor row every item is hidden. Otherwise add-to-account shows
            // only for search or local items, copy/move only for cloud items not from search,
            // download and properties are hidden for local files, rename and delete are hidden for
            // search items, and share link is always hidden.
            if (addToAccount != null) {
                addToAccount.setVisible((cursor != null) && (isFromSearch || isLocal));
            }
            if (copyMoveItem != null) {
                copyMoveItem.setVisible((cursor != null) && !isFromSearch && !isLocal);
            }
            if (shareLinkItem != null) {
                shareLinkItem.setVisible(false);
            }
            if (downloadItem != null) {
                downloadItem.setVisible((cursor != null) && !isLocal);
            }
            if (propertiesItem != null) {
                propertiesItem.setVisible((cursor != null) && !isLocal);
            }
            if (renameItem != null) {
                renameItem.setVisible(cursor != null && !isFromSearch);
            }
            if (deleteItem != null) {
                boolean visible = (cursor != null) && !isFromSearch;
                deleteItem.setVisible(visible);
            }

            result = true;
        }

        return result;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        ContentsCursor cursor = getCursorOnPosition();
        // Without a matching cursor row the click is not handled and false is returned.
        if (cursor != null) {
            ContentsLogic homeLogic = ContentsLogic.getInstance();
            result = homeLogic.dispatchOnOptionsMenuClick(getActivity(), itemId, cursor);
        }

        return result;
    }

    @Override
    public String toString() {
        // The hash code is appended so two fragments for the same id can be told apart.
        return "PreviewFragment" + "{" +
                "mSourceId='" + getSourceId() + '\'' +
                '}' + hashCode();
    }

    public IPreviewableActivity getListener() {
        return mListener;
    }
}
