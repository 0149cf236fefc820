/*
 * Callbacks a preview uses to reach its host: the shared cursor and URI, the selected position,
 * the action bar title and visibility, and sendGaAction.
 */
package com.zalnelia.fragments;

import android.database.Cursor;
import android.net.Uri;

public interface IPreviewFragmentListener {
    Cursor getCursor();

    int getSelectedPreviewPosition();

    void setSelectedPreviewPosition(int position);

    void setActionBarTitle(String activityTitle);

    void sendGaAction(String string);

    Uri getUri();

    void setActionBarVisible(boolean visible);
}
