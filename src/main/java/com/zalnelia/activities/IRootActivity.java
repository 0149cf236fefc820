package com.zalnelia.activities;

import android.net.Uri;

/**
 * The app's main screen: it can open any content by its provider uri and share a folder.
 */
public interface IRootActivity {
    /**
     * Shares the folder with this source id, under the given name.
     */
    void openShareFolder(String sourceId, String name);

    void openContentByUri(Uri contentUri);
}
