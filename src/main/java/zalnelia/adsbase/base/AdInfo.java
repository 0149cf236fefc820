/*
 * Base description of one ad slot: which provider serves it, its placement id and whether it is
 * on. Value equality over all three fields lets instances act as map or set keys, while the
 * enabled flag stays mutable.
 */
package zalnelia.adsbase.base;

import com.zalnelia.utils.ObjectUtils;
import com.zalnelia.utils.StringUtils;

import java.io.Serializable;

public class AdInfo implements Serializable {
    public static final String DEFAULT_PLACEMENT_ID = "default";

    private final AdsProvider adsProvider;
    private final String placementId;
    private boolean enabled;

    AdInfo(AdsProvider adsProvider, String placementId, boolean enabled) {
        this.adsProvider = adsProvider;
        // Leading and trailing spaces are stripped, so " banner_1 " and "banner_1" compare equal;
        // a null placementId throws NullPointerException here.
        this.placementId = placementId.trim();
        this.enabled = enabled;
    }

    public AdsProvider getAdsProvider() {
        return adsProvider;
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdInfo)) return false;
        AdInfo adInfo = (AdInfo) o;
        // Because enabled takes part in equals and hashCode, calling setEnabled on an instance
        // used as a hash key changes its hash.
        return enabled == adInfo.enabled &&
                adsProvider == adInfo.adsProvider &&
                StringUtils.equals(placementId, adInfo.placementId);
    }

    @Override
    public int hashCode() {
        return (int) ObjectUtils.getHashCode(adsProvider, placementId, enabled);
    }

    @Override
    public String toString() {
        return "AdInfo{" +
                "adsProvider=" + adsProvider +
                ", placementId='" + placementId + '\'' +
                ", enabled=" + enabled +
                '}';
    }
}
