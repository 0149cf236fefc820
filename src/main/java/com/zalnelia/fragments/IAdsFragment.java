/*
 * Deprecated contract with hooks to prepare ads and show an interstitial.
 */
package com.zalnelia.fragments;

@Deprecated
public interface IAdsFragment {
    void showInterstitial();

    void onPrepareAds();
}
