/*
 * AdInfo for a banner, adding the banner flow it belongs to as part of its identity.
 */
package zalnelia.adsbase.base;

import com.zalnelia.utils.ObjectUtils;

public class BannerAdInfo extends AdInfo {
    private final BannerFlowType bannerType;

    public BannerAdInfo(BannerFlowType bannerType, AdsProvider adsProvider, String placementId, boolean enabled) {
        super(adsProvider, placementId, enabled);
        this.bannerType = bannerType;
    }

    public BannerFlowType getBannerType() {
        return bannerType;
    }

    @Override
    public boolean equals(Object o) {
        // A BannerAdInfo equals only another BannerAdInfo with the same bannerType and equal
        // provider, placement id and enabled flag; super.equals checks the base fields first.
        if (!super.equals(o)) return false;
        if (!(o instanceof BannerAdInfo)) return false;
        BannerAdInfo that = (BannerAdInfo) o;
        return bannerType == that.bannerType;
    }

    @Override
    public int hashCode() {
        // Hash combines the base hash with bannerType, matching the fields equals compares.
        return (int) ObjectUtils.getHashCode(super.hashCode(), bannerType);
    }

    @Override
    public String toString() {
        return "BannerAdInfo{" +
                "bannerType=" + bannerType +
                ", " + super.toString() + '}';
    }
}
