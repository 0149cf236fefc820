/*
 * Gives picker screens the whole IPreviewableActivity surface on top of LockingActivity with fixed
 * answers: fragment, cursor, uri, toolbar and selected-id getters return null; panel, preview,
 * back and folder queries return false; setters and listener registration keep nothing. The one
 * exception is isMasterPanelVisible, which answers true.
 */
package com.zalnelia.activities;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalnelia.core.ContentsCursor;

/**
 * An IPreviewableActivity without master/details panels, player or floating button, for picker
 * screens that host list fragments written for the main screen: the panel and preview calls do
 * nothing and report nothing open. Subclasses override what they need (notifyDataCursorChanged).
 */
public class StubPreviewableActivity extends LockingActivity implements IPreviewableActivity {

    /**
     * The pickers built on this class are dialog screens.
     */
    @Override
    public boolean isDialog() {
        return true;
    }

    @Override
    public Fragment getMasterFragment() {
        // Null for master and details alike, so callers have to check the result before using it.
        return null;
    }

    @Override
    public Fragment getDetailsFragment(boolean onlyMain) {
        return null;
    }

    @Override
    public void setDetailFragment(Fragment fragment) {
    }

    @Override
    public void closeSecondaryPanel() {
    }

    @Override
    public void closeSecondaryPanel(String closePreviewSourceId) {
    }

    @Override
    public boolean isSecondaryPanelOpened() {
        return false;
    }

    @Override
    public void addSecondaryPanelChangedListener(ISecondaryPanelChangedListener secondaryPanelListener) {
    }

    @Override
    public boolean goBack() {
        // False: no step back is taken here, and the back press stays with the caller.
        return false;
    }

    @Override
    public boolean openPreview(ContentsCursor contentsCursor) {
        // False for both preview calls: no preview is opened and the cursor is not kept.
        return false;
    }

    @Override
    public boolean openPreviewWithExtra(ContentsCursor contentsCursor, Bundle extra) {
        return false;
    }

    @Override
    public void notifyDataCursorChanged() {
    }

    @Override
    public ContentsCursor getContentsCursor() {
        return null;
    }

    @Override
    public Uri getContentsCursorUri() {
        return null;
    }

    @Override
    public String getSelectedPreviewSourceId() {
        return null;
    }

    /**
     * The id is dropped, so getSelectedPreviewSourceId keeps returning null.
     */
    @Override
    public void setSelectedPreviewSourceId(String selectedItemId) {
    }

    @Override
    public void showMasterPanel(boolean animate) {
    }

    @Override
    public void hideMasterPanel(boolean animate) {
    }

    @Override
    public boolean isMasterPanelVisible() {
        // True, the only query here that answers yes, so code that checks for a visible master
        // panel treats the hosted list as shown.
        return true;
    }

    @Override
    public void disableRootLayout() {
    }

    @Override
    public void enableRootLayout() {
    }

    @Override
    public void setCustomActionBarMode(boolean customActionBarMode) {
    }

    @Override
    public Toolbar getMainToolbar() {
        return null;
    }

    @Override
    public boolean isTopLevelFolder(String folderId) {
        // No folder id counts as top level.
        return false;
    }

    @Override
    public void updateFabActionType(FabController.FabActionType type) {
    }

    @Override
    public void onFabAction(FabController.FabActionType actionType) {
    }

    @Override
    public void updateSearchButton() {
    }
}
