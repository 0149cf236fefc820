/*
 * Callback reporting each ad outcome, such as shown, error or clicked.
 */
package zalnelia.adsbase.base;

public interface AdsObserver {

    enum Status {
        SHOW,
        ERROR,
        NO_AD,
        TIMEOUT,
        CLICKED
    }

    void notifyUpdateAds(Status status, AdInfo adInfo);
}
