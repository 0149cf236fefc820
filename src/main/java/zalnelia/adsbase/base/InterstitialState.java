/*
 * Interstitial lifecycle events sent through OnInterstitialStateChanged.
 */
package zalnelia.adsbase.base;

public enum InterstitialState {
    LOADED,
    SHOWN,
    CLOSE,
    FAILED
}
