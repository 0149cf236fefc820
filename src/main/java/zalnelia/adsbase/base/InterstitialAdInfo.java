/*
 * AdInfo for an interstitial, adding its flow type to the identity used by equals and hashCode.
 */
package zalnelia.adsbase.base;

import com.zalnelia.utils.ObjectUtils;

public class InterstitialAdInfo extends AdInfo {
    private final InterstitialFlowType interstitialType;

    public InterstitialAdInfo(InterstitialFlowType interstitialType, AdsProvider adsProvider, String placementId, boolean enabled) {
        super(adsProvider, placementId, enabled);
        this.interstitialType = interstitialType;
    }

    public InterstitialFlowType getInterstitialType() {
        return interstitialType;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another InterstitialAdInfo whose flow type matches and whose provider,
        // placement id and enabled flag match via super.equals; the cheaper type checks run first.
        if (this == o) return true;
        if (!(o instanceof InterstitialAdInfo)) return false;
        if (!super.equals(o)) return false;
        InterstitialAdInfo that = (InterstitialAdInfo) o;
        return interstitialType == that.interstitialType;
    }

    @Override
    public int hashCode() {
        // Hash extends the base hash with interstitialType, so equal objects keep equal hashes.
        return (int) ObjectUtils.getHashCode(super.hashCode(), interstitialType);
    }

    @Override
    public String toString() {
        return "InterstitialAdInfo{" +
                "interstitialType=" + interstitialType +
                ", " + super.toString() + '}';
    }
}
