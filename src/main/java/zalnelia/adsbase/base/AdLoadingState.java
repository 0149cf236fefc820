/*
 * Loading phases a banner container records through AdsLoader's view tags.
 */
package zalnelia.adsbase.base;

public enum AdLoadingState {
    NONE,
    LOADING,
    LOADED,
    FAIL,
    PAUSE,
    RESUME,
    START
}
