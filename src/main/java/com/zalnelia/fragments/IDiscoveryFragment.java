/*
 * Content fragment that can refresh its UI and open a content URI.
 */
package com.zalnelia.fragments;

import android.net.Uri;

public interface IDiscoveryFragment extends IContentFragment {
    void updateUI();

    void openContentUri(Uri data);
}
