package zalnelia.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.ViewUtils;

import java.util.Arrays;

import zalnelia.adsbase.R;
import zalnelia.adsbase.base.NativeAdEntry;
import zalnelia.adsbase.base.NativeBannerLoader;
import zalnelia.adsbase.base.RequestAdListener;

/**
 * Loads Facebook native banner ads for one placement and layout; each request is a new
 * NativeBannerAd, since a Facebook ad loads only once.
 */
public class FacebookNativeBannerLoader extends NativeBannerLoader<NativeBannerAd> {

    final private static String TAG = Log.getTag(FacebookNativeBannerLoader.class);

    /**
     * Application context keeps the SDK objects from holding an activity.
     */
    private final Context context;

    /**
     * The base class gets the context as passed; only this class's own field holds the application
     * context.
     */
    public FacebookNativeBannerLoader(@NonNull Context context, @NonNull String placementId, int layoutId) {
        super(context, placementId, layoutId);
        this.context = context.getApplicationContext();
    }

    /**
     * Fills the texts, puts one AdChoicesView in the sponsored slot, hides the media slot, then
     * registers the view with the SDK.
     */
    @Override
    @NonNull
    public View createAdView(@NonNull Context context, @NonNull NativeAdEntry<NativeBannerAd> adEntry, @NonNull RequestAdListener listener) {
        NativeBannerAd nativeAd = adEntry.getNativeAd();
        // The ads layout is passed only for layout params; with attachToRoot false the view is not
        // added to it here.
        ViewGroup adView = (ViewGroup) LayoutInflater.from(context).inflate(getLayoutResId(), listener.getAdsLayout(), false);
        TextView title = ViewUtils.findViewById(adView, R.id.banner_title);
        TextView install = ViewUtils.findViewById(adView, R.id.banner_install);
        ViewUtils.setText(title, nativeAd.getAdvertiserName());
        ViewUtils.setText(ViewUtils.findViewById(adView, R.id.banner_descriptions), nativeAd.getAdBodyText());
        ViewUtils.setText(install, nativeAd.getAdCallToAction());

        ViewGroup sponsored = ViewUtils.findViewById(adView, R.id.sponsored_layout);
        // Clears whatever the layout put in the slot, so the AdChoicesView is its only child.
        sponsored.removeAllViews();
        sponsored.addView(new AdChoicesView(context, nativeAd, true));
        // The media slot is always hidden for these ads.
        ViewUtils.setVisible(adView, R.id.media_layout, false);

        // The SDK fills the icon and tracks clicks on the title and the call to action.
        nativeAd.registerViewForInteraction(adView, (ImageView) ViewUtils.findViewById(adView, R.id.banner_icon), Arrays.asList(title, install));
        return adView;
    }

    @Override
    public void makeRequest() {
        // The ad is made and loaded on the UI thread.
        Executor.runInUIThread(() -> {
            // A new ad for every request: a loaded or failed NativeBannerAd is not loaded again.
            NativeBannerAd nativeAd = new NativeBannerAd(context, getPlacementId());
            nativeAd.setAdListener(new LoadListener(nativeAd));
            nativeAd.loadAd();
        });
    }

    /**
     * Callbacks for a single ad; it keeps that ad so onError can destroy it and onAdLoaded can
     * wrap it.
     */
    private class LoadListener implements NativeAdListener {

        private final NativeBannerAd nativeAd;

        LoadListener(@NonNull NativeBannerAd nativeAd) {
            this.nativeAd = nativeAd;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Log.i(TAG, "onAdLoaded: ", getPlacementId());
            FacebookNativeBannerLoader.this.onAdLoaded(new FacebookNativeAdEntry(nativeAd));
        }

        @Override
        public void onError(Ad ad, AdError error) {
            Log.w(TAG, "onError: ", getPlacementId(), "; Error: [", error.getErrorCode(), "] ", error.getErrorMessage());
            // Destroyed before falling back, since a failed ad is never used again.
            nativeAd.destroy();
            // A cached ad is tried first; the listener hears of a failure only when none is
            // available.
            if (!tryLoadFromCache(false)) {
                Executor.doIfExists(getAdListener(), RequestAdListener::onFail);
            }
        }

        /**
         * Only load success and failure are reported by this loader; the remaining callbacks do
         * nothing.
         */
        @Override
        public void onMediaDownloaded(Ad ad) {
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }
}
