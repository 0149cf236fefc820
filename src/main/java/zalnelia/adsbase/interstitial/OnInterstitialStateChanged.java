/*
 * Carries the ad info, state and show type given to the constructor; only the state has a getter.
 * The fields are final and set once. toString joins all three into one line, with the ad info last
 * in its own string form, which suits logging the event.
 */
package zalnelia.adsbase.interstitial;

import com.zalnelia.executor.IBroadcastEvent;

import zalnelia.adsbase.base.InterstitialAdInfo;
import zalnelia.adsbase.base.InterstitialShowType;
import zalnelia.adsbase.base.InterstitialState;

/**
 * Broadcast payload sent by an interstitial whenever it is loaded, shown, closed or fails.
 */
public class OnInterstitialStateChanged implements IBroadcastEvent {
    private final InterstitialAdInfo adInfo;
    private final InterstitialState state;
    private final InterstitialShowType showType;

    public OnInterstitialStateChanged(InterstitialAdInfo adInfo, InterstitialState state, InterstitialShowType showType) {
        this.adInfo = adInfo;
        this.state = state;
        this.showType = showType;
    }

    public InterstitialState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "OnInterstitialStateChanged{" +
                "state=" + state +
                ", showType=" + showType +
                ", " + adInfo + '}';
    }
}
