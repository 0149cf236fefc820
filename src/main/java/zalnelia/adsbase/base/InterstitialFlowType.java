/*
 * Interstitial flows with string values that toString returns instead of the constant name; NONE
 * has an empty value and is the fallback. Serializable through IAdsFlowType, like BannerFlowType.
 */
package zalnelia.adsbase.base;

import com.zalnelia.utils.ConvertUtils;

public enum InterstitialFlowType implements IAdsFlowType {
    NONE(""),
    PAGE("page"),
    RESUME("resume");

    private String value;

    InterstitialFlowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static InterstitialFlowType getFromValue(String value) {
        // Matches toString, that is the value, ignoring case; unknown values give NONE.
        return ConvertUtils.getEnumByName(value, InterstitialFlowType.class, NONE);
    }

    @Override
    public String toString() {
        return getValue();
    }
}
