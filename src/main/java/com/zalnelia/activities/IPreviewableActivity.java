/*
 * Declares what the list fragments and player views call on their host activity. The calls cover
 * the master and details panels, the contents cursor behind a preview and its selected item. They
 * also cover the toolbar and root layout, and the floating button's action type.
 */
package com.zalnelia.activities;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalnelia.core.ContentsCursor;

/**
 * An activity with a master list, an optional details panel and the bottom player, as the
 * fragments and player views drive it.
 */
public interface IPreviewableActivity {

    boolean isDialog();

    Fragment getMasterFragment();

    Fragment getDetailsFragment(boolean onlyMain);

    void setDetailFragment(Fragment fragment);

    void closeSecondaryPanel();

    void closeSecondaryPanel(String closePreviewSourceId);

    boolean isSecondaryPanelOpened();

    void addSecondaryPanelChangedListener(ISecondaryPanelChangedListener secondaryPanelListener);

    boolean goBack();

    boolean openPreview(ContentsCursor contentsCursor);

    boolean openPreviewWithExtra(ContentsCursor contentsCursor, Bundle extra);

    void notifyDataCursorChanged();

    ContentsCursor getContentsCursor();

    Uri getContentsCursorUri();

    String getSelectedPreviewSourceId();

    void setSelectedPreviewSourceId(String selectedItemId);

    void showMasterPanel(boolean animate);

    void hideMasterPanel(boolean animate);

    boolean isMasterPanelVisible();

    void disableRootLayout();

    void enableRootLayout();

    void setCustomActionBarMode(boolean customActionBarMode);

    Toolbar getMainToolbar();

    boolean isTopLevelFolder(String folderId);

    /**
     * Sets what the floating button does next.
     */
    void updateFabActionType(FabController.FabActionType type);

    /**
     * FabController calls this from the button's click listener, passing the type it last set.
     */
    void onFabAction(FabController.FabActionType actionType);

    void updateSearchButton();
}
