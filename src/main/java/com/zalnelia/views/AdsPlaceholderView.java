/*
 * Extends the placeholder screen with a banner slot. show fills the placeholder's image, texts and
 * action button through the superclass and then puts an ad view into adsLayout, while hide tears
 * the ad down before hiding the rest. The ad view is created by the adapter on the first show,
 * kept and only refreshed on later shows, and released on hide, so at most one exists at a time.
 * adsLayout is not assigned here; a subclass must bind it before show is called.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalnelia.recyclerView.IAdsContentsAdapter;

import zalnelia.adsbase.banner.BannerManager;
import zalnelia.adsbase.banner.IAdsView;
import zalnelia.adsbase.base.BannerFlowType;

public class AdsPlaceholderView extends PlaceholderView {

    protected FrameLayout adsLayout;

    protected IAdsView adsView;
    /**
     * Flow type handed to the adapter when the ad view is created; changing it after the first
     * show has no effect until hide drops the current ad view.
     */
    protected BannerFlowType bannerFlowType = BannerFlowType.ON_SEARCH_BANNER;

    public AdsPlaceholderView(Context context) {
        super(context);
    }

    public AdsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsPlaceholderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewGroup getAdsView() {
        return adsView != null ? adsView.asView() : null;
    }

    public void show(IAdsContentsAdapter adapter, int imageResource, String message, String hintText,
                     int actionButtonTextResource, int actionButtonIconResource, int actionButtonBackgroundResource,
                     View.OnClickListener actionListener) {
        super.show(imageResource, message, hintText, actionButtonTextResource, actionButtonIconResource,
                actionButtonBackgroundResource, actionListener);
        showAds(adapter);
    }

    private BannerFlowType getViewBannerFlowType() {
        return bannerFlowType;
    }

    public void setBannerFlowType(BannerFlowType bannerFlowType) {
        this.bannerFlowType = bannerFlowType;
    }

    /**
     * The null check makes the first call create the view and attach it at full width and
     * wrap-content height, while later calls only pass the existing view back to updateAdsView.
     */
    private void showAds(IAdsContentsAdapter adapter) {
        if (adsView == null) {
            adsView = adapter.createAdsView(getContext(), getViewBannerFlowType());
            adsLayout.addView(adsView.asView(),
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        adapter.updateAdsView(adsView);
    }

    /**
     * Order matters: the banner and its observer are released while the view is still attached,
     * then it is detached and the field cleared so the next show builds a fresh view; a second
     * hide does nothing.
     */
    private void hideAds() {
        if (adsView != null) {
            BannerManager.onDestroy(adsView.asView());
            adsView.destroyAdsObserver();
            adsLayout.removeView(adsView.asView());
            adsView = null;
        }
    }

    @Override
    public void hide() {
        hideAds();
        super.hide();
    }
}
