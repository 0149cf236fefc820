/*
 * Whether a banner is only prepared or also shown.
 */
package zalnelia.adsbase.base;

public enum BannerShowType {
    PREPARE_ONLY,
    SHOW,
}
