/*
 * Runs one native banner slot through a loading-state machine kept in an atomic field, with states
 * NONE, START, LOADING, LOADED, FAIL, PAUSE and RESUME. loadFromWeb binds the container, layout,
 * observer and ad info, but only from NONE. loadNext then asks a lazily created
 * NativeBannerLoader, on a background thread, for an ad. The loader answers through
 * requestAdListener: onLoad moves LOADING to LOADED, and handleLoadedAds attaches the view,
 * notifies the observer and starts a repeating refresh timer that calls loadNext again.
 * preloadBanner marks the slot PREPARE_ONLY so a loaded view is held but not shown until
 * showBanner. Pause, resume and destroy stop or restart that cycle.
 */
package zalnelia.adsbase.base;

import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.executor.Executor;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import zalnelia.adsbase.R;
import zalnelia.adsbase.banner.AdDownloadButtonType;
import zalnelia.adsbase.banner.AdsBannersHelper;

import static zalnelia.adsbase.base.AdLoadingState.*;

public abstract class NativeBannerImpl implements IAdsBannerImpl {
    private static final String TAG = Log.getTag(NativeBannerImpl.class);

    /**
     * The single source of truth for the slot's state. Transitions from the UI, background and
     * timer threads go through compareAndSet or getAndSet, so when two callbacks race only one of
     * them wins a transition.
     */
    private final AtomicReference<AdLoadingState> loadingState = new AtomicReference<>(AdLoadingState.NONE);

    private BannerAdInfo adInfo;
    /**
     * PREPARE_ONLY keeps a loaded view in nativeAdView without attaching it. SHOW attaches and
     * displays it.
     */
    private BannerShowType bannerShowType = BannerShowType.SHOW;

    private ViewGroup adsContainer;
    private ViewGroup adsLayout;
    private ViewGroup nativeAdView;
    private AdsBannerObserverImpl observer;

    private NativeBannerLoader bannerLoader;
    private Timer refreshTimer;

    abstract public NativeBannerLoader createBannerLoader(ViewGroup parent, BannerAdInfo adInfo);

    abstract public boolean allowNextRequest();

    abstract public int getLayoutResId(BannerFlowType flowType);

    @Override
    public void onUseCached(BannerAdInfo adInfo) {
        // Nothing
    }

    @Override
    public void preloadBanner(ViewGroup parent, BannerAdInfo adInfo, AdsBannerObserverImpl observer) {
        // This must be set before loadFromWeb, so that loadFromWeb skips the loading indicator and
        // handleLoadedAds stops after storing the view.
        bannerShowType = BannerShowType.PREPARE_ONLY;
        loadFromWeb(parent, adInfo, observer);
    }

    @Override
    public void showBanner(ViewGroup parent, BannerAdInfo adInfo, AdsBannerObserverImpl observer) {
        // After a preload, a slot still LOADING only needs the flag flipped, because
        // handleLoadedAds will display the ad when it arrives. A LOADED slot displays the held
        // view now. Any other state falls through to loadFromWeb, which starts nothing unless the
        // state is NONE.
        if (bannerShowType == BannerShowType.PREPARE_ONLY) {
            switch (getLoadingState()) {
                case LOADING:
                    bannerShowType = BannerShowType.SHOW;
                    return;

                case LOADED:
                    bannerShowType = BannerShowType.SHOW;
                    Executor.doIfExists(nativeAdView, this::handleLoadedAds);
                    return;
            }
        }
        bannerShowType = BannerShowType.SHOW;
        loadFromWeb(parent, adInfo, observer);
    }

    @Override
    public boolean hasError() {
        return getLoadingState() == AdLoadingState.FAIL;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ", adInfo);
        // NONE is set first, so that a later onLoad fails its LOADING-to-LOADED swap and hands its
        // view back to the loader. resetAdView runs while bannerLoader and nativeAdView are still
        // set, because it needs both.
        trySetAdLoadingState(NONE);
        stopRefreshTimer();
        observer = null;
        resetAdView();
        clearAdView();
        bannerLoader = null;
        nativeAdView = adsContainer = adsLayout = null;
    }

    @Override
    public void onResume() {
        // Acts only when the slot is paused. A missing view or a clicked ad triggers a fresh load;
        // otherwise the current ad stays and only the refresh timer restarts.
        if (trySetAdLoadingState(PAUSE, RESUME)) {
            setLoadingState(RESUME);
            Log.d(TAG, "onResume: ", adInfo);
            if (nativeAdView == null || isClicked()) {
                loadNext();
            } else {
                startRefreshTimer();
            }
        } else {
            Log.d(TAG, "onResume (Skip) [", getLoadingState(), "]: ", adInfo);
        }
    }

    @Override
    public void onPause() {
        // Only active states pause. NONE, START and an existing PAUSE are logged and left alone.
        switch (getLoadingState()) {
            case LOADING:
            case LOADED:
            case FAIL:
            case RESUME:
                Log.d(TAG, "onPause: ", adInfo);
                trySetAdLoadingState(PAUSE);
                stopRefreshTimer();
                break;

            default:
                Log.d(TAG, "onPause (Skip) [", getLoadingState(), "]: ", adInfo);
                break;
        }
    }

    private boolean isClicked() {
        // Returns false when there is no view or the loader has no entry for it.
        return Executor.getIfExists(nativeAdView, ads -> Executor.getIfExists(getNativeAdEntry(ads), NativeAdEntry::isClicked, false), false);
    }

    private void handleClickedAds() {
        Executor.doIfExists(nativeAdView, ads -> Executor.doIfExists(getNativeAdEntry(ads), NativeAdEntry::setClicked));
    }

    private void handleFailAds() {
        // Only a load in flight can fail. A failure arriving after pause or destroy is ignored,
        // and the refresh timer retries after a failure.
        if (trySetAdLoadingState(LOADING, FAIL)) {
            setLoadingState(FAIL);
            Executor.doIfExists(observer, observer -> observer.notifyUpdateAds(AdsObserver.Status.ERROR, adInfo));
            startRefreshTimer();
        }
    }

    private void handleImpressionAds() {
        Executor.doIfExists(nativeAdView, ads -> Executor.doIfExists(getNativeAdEntry(ads), NativeAdEntry::setShown));
    }

    private NativeAdEntry getNativeAdEntry(View ads) {
        return Executor.getIfExists(bannerLoader, loader -> loader.getNativeAdEntry(ads));
    }

    @Override
    public AdLoadingState getLoadingState() {
        return loadingState.get();
    }

    /**
     * Changes only what AdsLoader shows on the container, never the atomic field.
     */
    private void setLoadingState(AdLoadingState state) {
        Executor.doIfExists(adsContainer, v -> AdsLoader.setLoadingType(v, state));
    }

    private boolean trySetAdLoadingState(AdLoadingState state) {
        // Returns true only on a real change. For example, PAUSE while already PAUSE returns
        // false, and the display is not touched.
        if (loadingState.getAndSet(state) != state) {
            setLoadingState(state);
            return true;
        }
        return false;
    }

    /**
     * Unlike the single-argument form, this does not update the display; callers call
     * setLoadingState themselves.
     */
    private boolean trySetAdLoadingState(AdLoadingState expected, AdLoadingState state) {
        return loadingState.compareAndSet(expected, state);
    }

    private void resetAdView() {
        Executor.doIfExists(bannerLoader, loader -> Executor.doIfExists(nativeAdView, loader::resetAdView));
    }

    private void startRefreshTimer() {
        // An interval of zero or less disables refreshing and cancels any running timer. A timer
        // is created only when none exists, so repeated calls after each load do not stack timers.
        // The first run comes after one interval and the next runs follow every interval on the
        // Timer's own thread. adInfo is read here, and it is set by loadFromWeb before any path
        // that reaches this method.
        long timeoutMillis = AdsBannersHelper.getRefreshIntervalMs(adInfo.getBannerType());
        if (timeoutMillis > 0) {
            synchronized (this) {
                if (refreshTimer == null) {
                    Log.i(TAG, "Set refresh time: ", timeoutMillis, "; ", adInfo);
                    refreshTimer = new Timer();
                    refreshTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            loadNext();
                        }
                    }, timeoutMillis, timeoutMillis);
                }
            }
        } else {
            stopRefreshTimer();
        }
    }

    /**
     * The field is nulled after cancel because a cancelled java.util.Timer cannot schedule again;
     * the next startRefreshTimer must build a new one.
     */
    private void stopRefreshTimer() {
        synchronized (this) {
            Executor.doIfExists(refreshTimer, timer -> {
                Log.i(TAG, "Stop refresh timer: ", adInfo);
                timer.cancel();
            });
            refreshTimer = null;
        }
    }

    private NativeBannerLoader getBannerLoader() {
        synchronized (this) {
            // Created once, after loadFromWeb has stored the container and info. It is null before
            // that or after onDestroy, and then loadNext does nothing.
            if (bannerLoader == null && adsContainer != null && adInfo != null) {
                bannerLoader = createBannerLoader(adsContainer, adInfo);
            }
            return bannerLoader;
        }
    }

    private void loadNext() {
        // Runs off the UI thread. It is skipped while a request is in flight (LOADING) or the slot
        // is paused. The getAndSet to LOADING guards against two concurrent callers both issuing a
        // request.
        Executor.runInBackground(() -> {
            if (allowNextRequest()) {
                switch (getLoadingState()) {
                    case LOADING:
                    case PAUSE:
                        Log.w(TAG, "Skip load next: ", getLoadingState());
                        break;

                    default:
                        Executor.doIfExists(getBannerLoader(), loader -> {
                            if (trySetAdLoadingState(LOADING)) {
                                Log.i(TAG, "Load next: ", adInfo);
                                loader.loadNext(requestAdListener);
                            }
                        });
                }
            } else {
                Log.w(TAG, "Skip load next: not allowed");
            }
        });
    }

    private void handleLoadedAds(View ads) {
        // Runs later on the layout's thread, so the state is checked again: a pause or destroy in
        // between drops the update. A different view replaces the old one, and the old view is
        // returned to the loader first. The layout is hidden while children are swapped. The view
        // is added only if the layout is empty, so re-showing the same view does not add it twice.
        Executor.doIfExistsAsync(adsLayout, layout -> {
            if (getLoadingState() == LOADED) {
                final boolean isNew = nativeAdView != ads;
                if (isNew) {
                    resetAdView();
                    nativeAdView = (ViewGroup) ads;
                }

                if (bannerShowType != BannerShowType.PREPARE_ONLY) {
                    showInstallButton();

                    if (isNew) {
                        ViewUtils.setVisible(layout, false);
                        clearAdView();
                    }

                    if (layout.getChildCount() == 0) {
                        layout.addView(ads);
                    }

                    setLoadingState(LOADED);
                    ViewUtils.setVisible(adsContainer, R.id.ads_placeholder, false);
                    ViewUtils.setVisible(layout, true);
                    ViewUtils.setVisible(adsContainer, true);
                    Executor.doIfExists(observer, observer -> observer.notifyUpdateAds(AdsObserver.Status.SHOW, adInfo));
                    startRefreshTimer();
                }
            }
        });
    }

    private void clearAdView() {
        Executor.doIfExists(adsLayout, layout -> {
            if (layout.getChildCount() > 0) {
                layout.removeAllViews();
            }
        });
    }

    private void showInstallButton() {
        // Switches the slot's download and install buttons by banner type. Enum values other than
        // these three leave both buttons as they are, since the switch has no default.
        View download = ViewUtils.findViewById(nativeAdView, R.id.banner_download);
        View install = ViewUtils.findViewById(nativeAdView, R.id.banner_install);

        switch (AdsBannersHelper.getDownloadButtonType(adInfo.getBannerType())) {
            case UNKNOWN:
                ViewUtils.setVisible(download, false);
                ViewUtils.setVisible(install, false);
                break;
            case DOWNLOAD:
                ViewUtils.setVisible(install, false);
                ViewUtils.setVisible(download, true);
                break;

            case INSTALL:
                ViewUtils.setVisible(download, false);
                ViewUtils.setVisible(install, true);
                break;
        }
    }

    private void loadFromWeb(ViewGroup parent, BannerAdInfo adInfo, AdsBannerObserverImpl observer) {
        // Only the first call from NONE binds parent, observer and info. A second call while
        // active just logs, and the first binding stays.
        if (trySetAdLoadingState(NONE, START)) {
            adsContainer = parent;
            adsLayout = (ViewGroup) ViewUtils.findViewByIdOrThrow(parent, R.id.ads_layout);
            this.observer = observer;
            this.adInfo = adInfo;
            setLoadingState(START);
            if (bannerShowType != BannerShowType.PREPARE_ONLY) {
                // Overrides the START display with the loading indicator right away, except when
                // preloading.
                AdsLoader.setLoadingType(parent, LOADING);
            }
            loadNext();
        } else {
            Log.w(TAG, "Current loading state: ", loadingState);
        }
    }

    /**
     * A single listener instance is handed to the loader on every request. The loader holds it
     * weakly, so this field keeps it reachable for as long as this banner lives.
     */
    private final RequestAdListener requestAdListener = new RequestAdListener() {
        @Override
        public ViewGroup getAdsLayout() {
            return adsLayout;
        }

        @Override
        public View getNativeAdView() {
            return nativeAdView;
        }

        @Override
        public AdLoadingState getLoadingState() {
            return NativeBannerImpl.this.getLoadingState();
        }

        @Override
        public void onLoad(View view) {
            Log.i(TAG, "onLoad: ", adInfo);
            // The view is accepted only while LOADING. If the slot was paused or destroyed
            // meanwhile, the view goes back to the loader, which detaches it and recycles its
            // entry.
            if (trySetAdLoadingState(LOADING, LOADED)) {
                setLoadingState(LOADED);
                handleLoadedAds(view);
            } else {
                Log.w(TAG, "Skip update AdView. State: ", getLoadingState());
                Executor.doIfExists(bannerLoader, loader -> loader.resetAdView(view));
            }
        }

        @Override
        public void onFail() {
            Log.i(TAG, "onFail: ", adInfo);
            handleFailAds();
        }

        @Override
        public void onImpression() {
            Log.i(TAG, "onImpression: ", adInfo);
            handleImpressionAds();
        }

        @Override
        public void onClick() {
            Log.i(TAG, "onClick: ", adInfo);
            handleClickedAds();
        }
    };
}
