/*
 * Wraps a Facebook NativeAdBase, either a NativeAd or a NativeBannerAd, as a MoPub BaseNativeAd
 * and acts as its own Facebook listener. loadAd registers this object and starts the load. The
 * load outcome goes to the MoPub custom event listener, either as a loaded ad with the social
 * context stored in the extras or as a mapped error code. Clicks and impressions are forwarded
 * through the BaseNativeAd notify methods. The renderer calls registerChildViewsForInteraction,
 * which collects the clickable and focusable views under the ad container and registers them with
 * the Facebook ad.
 */
package com.mopub.nativeads.facebook;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.mopub.common.logging.MoPubLog;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.NativeErrorCode;
import com.zalnelia.executor.Executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Facebook custom event native ad listener
 */
public class FacebookNativeAdListener extends BaseNativeAd implements NativeAdListener {
    /**
     * Extras key under which onAdLoaded stores the ad's social context.
     */
    private static final String SOCIAL_CONTEXT_FOR_AD = "socialContextForAd";

    @NonNull
    private final NativeAdBase mNativeAd;
    @NonNull
    private final CustomEventNative.CustomEventNativeListener mCustomEventNativeListener;
    @NonNull
    private final Map<String, Object> mExtras;
    /**
     * A non-empty bid selects loadAdFromBid; null or empty falls back to a plain loadAd.
     */
    private final String mBid;

    public FacebookNativeAdListener(@NonNull final NativeAdBase nativeAd,
                                    @NonNull final CustomEventNative.CustomEventNativeListener customEventNativeListener,
                                    @NonNull final String bid) {
        mNativeAd = nativeAd;
        mCustomEventNativeListener = customEventNativeListener;
        mExtras = new HashMap<String, Object>();
        mBid = bid;
    }

    public void loadAd() {
        // The listener is set before loading starts so the load callbacks reach this object.
        mNativeAd.setAdListener(this);
        if (!TextUtils.isEmpty(mBid)) {
            mNativeAd.loadAdFromBid(mBid);
        } else {
            mNativeAd.loadAd();
        }
    }

    /**
     * True only for NativeAd; for a NativeBannerAd the renderer hides and empties the media
     * container instead of adding a MediaView.
     */
    public boolean isMediaEnabled() {
        return mNativeAd instanceof NativeAd;
    }

    /*
     * Setters and getters
     */
    public final String getAdvertiserName() {
        return mNativeAd.getAdvertiserName();
    }

    public final String getTitle() {
        return mNativeAd.getAdHeadline();
    }

    public final String getText() {
        return mNativeAd.getAdBodyText();
    }

    public final String getCallToAction() {
        return mNativeAd.getAdCallToAction();
    }

    public final String getPrivacyInformationIconClickThroughUrl() {
        return mNativeAd.getAdChoicesLinkUrl();
    }

    /*
     * NativeAdListener implementations
     */
    @Override
    public void onAdLoaded(final Ad ad) {
        // A callback for a different ad, or one whose ad is not loaded, is reported as
        // NETWORK_INVALID_STATE and never reaches onNativeAdLoaded.
        if (!mNativeAd.equals(ad) || !mNativeAd.isAdLoaded()) {
            mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
            return;
        }

        // Stored before onNativeAdLoaded so the extra is already present when the renderer copies
        // the extras into the layout.
        addExtra(SOCIAL_CONTEXT_FOR_AD, mNativeAd.getAdSocialContext());

        mCustomEventNativeListener.onNativeAdLoaded(this);
    }

    @Override
    public void onMediaDownloaded(Ad ad) {

    }

    @Override
    public void onError(final Ad ad, final AdError adError) {
        // Mapping: a null error and any unmatched code give UNSPECIFIED, NO_FILL gives
        // NETWORK_NO_FILL and INTERNAL_ERROR gives NETWORK_INVALID_STATE. LOAD_TOO_FREQUENTLY also
        // gives UNSPECIFIED, but is logged first.
        if (adError == null) {
            mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
        } else if (adError.getErrorCode() == AdError.NO_FILL.getErrorCode()) {
            mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
        } else if (adError.getErrorCode() == AdError.INTERNAL_ERROR.getErrorCode()) {
            mCustomEventNativeListener.onNativeAdFailed(
                    NativeErrorCode.NETWORK_INVALID_STATE);
        } else if (adError.getErrorCode() == AdError.LOAD_TOO_FREQUENTLY
                .getErrorCode()) {
            MoPubLog.d("Facebook banner ad load too frequently. Wait 30 min");
            mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
        } else {
            mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
        }
    }

    @Override
    public void onAdClicked(final Ad ad) {
        // Forwards the Facebook click to the MoPub click notification.
        notifyAdClicked();
    }

    @Override
    public void onLoggingImpression(final Ad ad) {
        // Forwards the Facebook impression to the MoPub impression notification.
        notifyAdImpressed();
    }

    /*
     * BaseNativeAd overrides
     */
    @Override
    public void clear(@NonNull final View view) {
        // Undoes the registration made by registerChildViewsForInteraction, so the view can be
        // reused for another ad.
        mNativeAd.unregisterView();
    }

    @Override
    public void destroy() {
        mNativeAd.destroy();
    }

    /*
     * Extras
     */
    public final Object getExtra(@NonNull final String key) {
        return mExtras.get(key);
    }

    public final Map<String, Object> getExtras() {
        // Returns a copy, so callers that change the returned map do not alter the stored extras.
        return new HashMap<String, Object>(mExtras);
    }

    public final void addExtra(@NonNull final String key, @NonNull final Object object) {
        // A second put with the same key replaces the earlier value.
        mExtras.put(key, object);
    }

    void registerChildViewsForInteraction(@NonNull final View container,
                                          @Nullable final AdIconView iconView,
                                          @Nullable final MediaView mediaView) {
        // Passes the wrapped Facebook ad to the static helper that does the collection and
        // registration.
        registerChildViewsForInteraction(container, getFacebookNativeAd(), iconView, mediaView);
    }

    @NonNull
    NativeAdBase getFacebookNativeAd() {
        return mNativeAd;
    }

    @Override
    public void prepare(@NonNull View view) {

    }

    private static void registerChildViewsForInteraction(@NonNull final View container,
                                                         @NonNull final NativeAdBase nativeAd,
                                                         @Nullable final AdIconView iconView,
                                                         @Nullable final MediaView mediaView) {
        // The list is built on the calling thread before the registration is handed as a lambda to
        // Executor.runInUIThreadAsync.
        final List<View> childViews = new ArrayList<View>();
        assembleChildViewsWithLimit(container, childViews);
        Executor.runInUIThreadAsync(() -> {
            // An empty list is passed as null. A NativeBannerAd is registered without a media
            // view, and an ad of any other type is not registered at all.
            if (nativeAd instanceof NativeAd) {
                ((NativeAd) nativeAd).registerViewForInteraction(container, mediaView, iconView,
                        childViews.size() <= 0 ? null : childViews);
            } else if (nativeAd instanceof NativeBannerAd) {
                ((NativeBannerAd) nativeAd).registerViewForInteraction(container, iconView,
                        childViews.size() <= 0 ? null : childViews);
            }
        });
    }

    /**
     * Collects the clickable and focusable views of the hierarchy, children before their parent.
     */
    private static void assembleChildViewsWithLimit(@NonNull final View container,
                                                    @NonNull final List<View> result) {
        // Depth-first and post-order: for a clickable, focusable container holding one clickable,
        // focusable button, the result is [button, container].
        if (container instanceof ViewGroup) {
            final ViewGroup parent = (ViewGroup) container;
            final int count = parent.getChildCount();
            for (int i = 0; i < count; ++i) {
                assembleChildViewsWithLimit(parent.getChildAt(i), result);
            }
        }

        // A view must be both clickable and focusable; a view that is only clickable is left out.
        if (container.isClickable() && container.isFocusable()) {
            result.add(container);
        }
    }
}
