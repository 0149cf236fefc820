/*
 * A list item that can show ad content for an adapter position, or hide it.
 */
package com.zalnelia.views;

import com.zalnelia.recyclerView.AdsContentsAdapter;

public interface IAdsItem {
    void showAdsContent(AdsContentsAdapter adapter, int position);

    void hideAdsContent();
}
