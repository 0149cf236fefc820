/*
 * Contract for one preview page. It holds a source id and checks a cursor copy to decide whether
 * it needs an update. It also builds its own options menu and releases resources through
 * freeResources.
 */
package com.zalnelia.fragments;

import android.view.MenuItem;

import com.zalnelia.core.ContentsCursor;

public interface IPreviewFragment extends IFragment {
    void setSourceId(String sourceIdForContent);

    String getSourceId();

    void onSourceIdChanged();

    boolean needUpdate(ContentsCursor lastCursorCopy);

    void updateUI();

    int getCursorPosition();

    void freeResources();

    void notifyDataCursorChanged();

    void notifySelected();

    boolean createOptionsMenu();

    boolean prepareOptionsMenu();

    boolean onOptionsItemSelected(MenuItem item);
}
