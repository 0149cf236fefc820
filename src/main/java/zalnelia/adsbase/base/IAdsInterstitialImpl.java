package zalnelia.adsbase.base;

public interface IAdsInterstitialImpl {

    // Used for preloading and showing interstitial ads.
    void showInterstitial(InterstitialShowType showType);

    /**
     * Creates the ad object without loading it.
     */
    void initInterstitial(InterstitialShowType showType);

    void onPause();

    void onResume();

    void onReset();

    void onDestroy();

    boolean isShown();

    boolean isExpired();

}
