/*
 * Extends the static MoPub renderer: once the base render has filled the views from the ad, it
 * puts an install label into an empty call-to-action and makes the media, banner icon and
 * sponsored icon views visible.
 */
package com.mopub.nativeads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import zalnelia.adsbase.base.RenderHelper;
import zalnelia.mopub.R;

/**
 * Static MoPub native ad renderer that fills an empty call-to-action and shows the media,
 * icon and sponsored views of the ad layout.
 */
public class MoPubStaticNativeAdRendererEx extends MoPubStaticNativeAdRenderer {

    public MoPubStaticNativeAdRendererEx(@NonNull final ViewBinder viewBinder) {
        super(viewBinder);
    }

    @Nullable
    private StaticNativeViewHolder getViewHolder(@NonNull final View view) {
        // Returns null when the inherited map has no entry for this view.
        return mViewHolderMap.get(view);
    }

    @Override
    public void renderAdView(@NonNull final View view,
                             @NonNull final StaticNativeAd staticNativeAd) {
        super.renderAdView(view, staticNativeAd);
        // Looked up after the base render; the null check skips the fallback label.
        final StaticNativeViewHolder staticNativeViewHolder = getViewHolder(view);
        if (staticNativeViewHolder != null) {
            RenderHelper.setTextIfEmpty(staticNativeViewHolder.callToActionView, R.string.install);
        }
        // Throws ClassCastException if the ad view is not a ViewGroup.
        ViewGroup rootView = ((ViewGroup) view);
        RenderHelper.setAdViewsVisible(rootView, true, R.id.media_layout);
        RenderHelper.setAdViewsVisible(rootView, true, R.id.banner_icon, R.id.sponsoredIcon);
    }

}
