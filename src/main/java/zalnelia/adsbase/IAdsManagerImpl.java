/*
 * Contract for the global ads switch: whether ads show, plus an init hook.
 */
package zalnelia.adsbase;

public interface IAdsManagerImpl {
    boolean isShowAds();

    void onInit();
}
