/*
 * How far showInterstitial goes: prepare only, show if loaded, or show as soon as loaded.
 */
package zalnelia.adsbase.base;

public enum InterstitialShowType {
    PREPARE_ONLY,
    SHOW_IF_READY,
    SHOW_FORCED
}
