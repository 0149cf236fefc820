/*
 * Wraps an inflated list row that holds a content view, a menu view and an ads container, and
 * switches between showing the content and showing ads. Shadow animation calls are passed on to
 * the inner item view. Shadows on the item and menu views are switched on or off once, at
 * inflation, from the items_view_tablet_mode boolean resource.
 */
package com.zalnelia.views.items.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalnelia.recyclerView.AdsContentsAdapter;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.IAdsItem;
import com.zalnelia.views.IShadowItem;

/**
 * List item that shows either its content or an ads layout.
 */
public class ListItem extends FrameLayout implements IShadowItem, IAdsItem {

    /**
     * Public, and also returned by getListItemView; both refer to the same view found in init.
     */
    public ListItemView listItemView;
    public ListItemMenuView listItemMenuView;

    /**
     * The content and ads containers are toggled opposite each other by showAdsContent and
     * hideAdsContent.
     */
    private View mContentListItem;
    private View mAdsView;

    public ListItem(final Context context) {
        super(context);
        init(context);
    }

    public ListItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors; the layout must be inflated into this frame first so the
     * findViewById lookups below find their views.
     */
    private void init(final Context context) {

        inflate(context, R.layout.list_item, this);

        listItemView = findViewById(R.id.listItemView);
        ViewUtils.setShadowVisible(listItemView, getResources().getBoolean(R.bool.items_view_tablet_mode));

        listItemMenuView = findViewById(R.id.menu);
        ViewUtils.setShadowVisible(listItemMenuView, getResources().getBoolean(R.bool.items_view_tablet_mode));

        mContentListItem = findViewById(R.id.contentListItem);
        mAdsView = findViewById(R.id.ads_layout);

    }

    /**
     * Only listItemView is animated; the menu view's shadow is set once in init and not changed
     * here.
     */
    @Override
    public void animateShadowDown(final boolean show, final boolean immediately) {
        listItemView.animateShadowDown(show, immediately);
    }

    @Override
    public void animateShadowUp(final boolean show, final boolean immediately) {
        listItemView.animateShadowUp(show, immediately);
    }

    public ListItemView getListItemView() {
        return listItemView;
    }

    @Override
    public void showAdsContent(final AdsContentsAdapter adapter, int position) {
        // The ads container keeps its children here, unlike hideAdsContent, which empties it.
        mContentListItem.setVisibility(GONE);
        mAdsView.setVisibility(VISIBLE);

        if (!adapter.isNeedUpdateBanner(position)) {
            getTag(R.id.ads_tag);
        }
    }

    @Override
    public void hideAdsContent() {
        mContentListItem.setVisibility(VISIBLE);
        // Treats the ads_layout view as a ViewGroup; removing its children drops any ad views
        // added earlier before the container is hidden.
        ViewGroup adsView = (ViewGroup) mAdsView;
        adsView.removeAllViews();
        mAdsView.setVisibility(GONE);
    }
}
