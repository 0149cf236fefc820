/*
 * Contract for a content fragment covering the selected source id, contents cursor and URI, and
 * back permission.
 */
package com.zalnelia.fragments;

import android.net.Uri;

import com.zalnelia.core.ContentsCursor;

public interface IContentFragment extends IFragment {
    void setSelectedSourceId(String sourceId);

    String getSelectedSourceId();

    boolean allowToBack();

    ContentsCursor getContentsCursor();

    Uri getContentsUri();
}
