/*
 * Shared state machine for interstitial ads over a provider-specific ad object T. showInterstitial
 * creates the ad on first use, reloads after a show, failure or expiry, and otherwise shows or
 * re-announces a loaded ad depending on the show type. The on* callbacks set the flags it reads
 * and publish each state change as an OnInterstitialStateChanged event; a forced show type makes a
 * finished load show at once.
 */
package zalnelia.adsbase.base;

import android.app.Activity;

import com.zalnelia.executor.EventsController;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.ClassUtils;
import com.zalnelia.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import zalnelia.adsbase.interstitial.OnInterstitialStateChanged;

public abstract class BaseInterstitialImpl<T> implements IAdsInterstitialImpl {

    protected final String TAG = ClassUtils.getClassTag(getClass());

    private Activity activity;
    private T interstitial;
    private InterstitialAdInfo adInfo;
    private InterstitialShowType showType;

    /**
     * isShown and isFailed steer showInterstitial toward a reload; loadNext and reset clear them.
     */
    private AtomicBoolean isLoaded = new AtomicBoolean(false);
    private AtomicBoolean isShown = new AtomicBoolean(false);
    private AtomicBoolean isFailed = new AtomicBoolean(false);

    /**
     * Wall-clock times from System.currentTimeMillis, 0 until the step happens; reset clears
     * loadedTime and shownTime but keeps initTime.
     */
    private long initTime = 0;
    private long loadedTime = 0;
    private long shownTime = 0;

    public abstract void load();

    public abstract void show();

    public abstract boolean isLoaded();

    public abstract T createInterstitial();

    public T getInterstitial() {
        return interstitial;
    }

    public void setInterstitial(T interstitial) {
        this.interstitial = interstitial;
    }

    @Override
    public void initInterstitial(InterstitialShowType showType) {
        // Runs only once per ad object; after reset or onDestroy clears it, the next call creates
        // a fresh one.
        if (getInterstitial() == null) {
            setShowType(showType);
            setInterstitial(createInterstitial());
            initTime = System.currentTimeMillis();
        }
    }

    @Override
    public void showInterstitial(InterstitialShowType showType) {
        if (getInterstitial() == null) {
            initInterstitial(showType);
            loadNext();
        } else if (isShown() || isExpired() || isFailed.get()) {
            setShowType(showType);
            loadNext();
        } else if (isLoaded()) {

            switch (showType) {
                case SHOW_IF_READY:
                case SHOW_FORCED:
                    Log.i(TAG, "Show interstitial: ", getAdInfo());
                    show();
                    shownTime = System.currentTimeMillis();
                    break;
                case PREPARE_ONLY:
                    Log.i(TAG, "Interstitial prepared: ", getAdInfo());
                    // PREPARE_ONLY re-sends LOADED, tagged with the stored show type rather than
                    // the one passed in.
                    sendBroadcast(InterstitialState.LOADED);
                    break;
                default:
                    break;
            }
        } else {
            Log.w(TAG, "Interstitial loading: ", getAdInfo());
        }
    }

    private void loadNext() {
        // Flags are cleared before load() so results from the new request start from a clean
        // state.
        isFailed.set(false);
        isShown.set(false);
        load();
    }

    public Activity getActivity() {
        return activity;
    }

    public BaseInterstitialImpl(Activity activity, InterstitialAdInfo adInfo) {
        this.activity = activity;
        this.adInfo = adInfo;
    }

    public InterstitialShowType getShowType() {
        return showType;
    }

    public void setShowType(InterstitialShowType showType) {
        this.showType = showType;
    }

    public InterstitialAdInfo getAdInfo() {
        return adInfo;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    public void sendBroadcast(InterstitialState state) {
        OnInterstitialStateChanged event = new OnInterstitialStateChanged(getAdInfo(), state, getShowType());
        EventsController.sendEvent(event);
    }

    public void onInterstitialShown() {
        Log.i(TAG, "onInterstitialShown: ", getAdInfo(), "; showType: ", getShowType());
        isShown.set(true);
        sendBroadcast(InterstitialState.SHOWN);
    }

    public void onInterstitialClose() {
        Log.i(TAG, "onInterstitialClosed: ", getAdInfo());
        sendBroadcast(InterstitialState.CLOSE);
    }

    public void onInterstitialLoaded() {
        Log.i(TAG, "onInterstitialLoaded: ", getAdInfo(), "; showType: ", getShowType());
        isLoaded.set(true);
        loadedTime = System.currentTimeMillis();
        sendBroadcast(InterstitialState.LOADED);
        // With SHOW_FORCED the ad is shown as soon as it loads, through showInterstitial; after
        // onDestroy the activity is null, so doIfExists receives null.
        if (getShowType() == InterstitialShowType.SHOW_FORCED) {
            Executor.doIfExists(getActivity(), activity -> showInterstitial(getShowType()));
        }
    }

    public void onInterstitialFailed() {
        Log.w(TAG, "onInterstitialFailed: ", getAdInfo());
        isFailed.set(true);
        sendBroadcast(InterstitialState.FAILED);
    }

    @Override
    public boolean isShown() {
        return isShown.get();
    }

    protected void reset() {
        setInterstitial(null);
        isShown.set(false);
        isFailed.set(false);
        shownTime = 0;
        loadedTime = 0;
    }

    @Override
    public void onDestroy() {
        reset();
        activity = null;
    }

    public long getInitTime() {
        return initTime;
    }

    public long getLoadedTime() {
        return loadedTime;
    }

    public long getShownTime() {
        return shownTime;
    }

}
