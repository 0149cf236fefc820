/*
 * Preview fragment that, after the usual selection handling, calls onPrepareAds and then
 * showInterstitial; both hooks only call getActivity.
 */
package com.zalnelia.fragments;

@Deprecated
public class PreviewWithAdsFragment
        extends PreviewFragment
        implements IAdsFragment {

    @Override
    public void showInterstitial() {
        getActivity();
    }

    @Override
    public void onPrepareAds() {
        getActivity();
    }

    @Override
    public void notifySelected() {
        super.notifySelected();
        onPrepareAds();
        showInterstitial();
    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }

}
