/*
 * Ad networks an AdInfo may name, each with a lowercase string value that toString returns;
 * getValue(String) maps a string back to a constant, falling back to NO_ADS.
 */
package zalnelia.adsbase.base;

import com.zalnelia.utils.ConvertUtils;

import java.io.Serializable;

public enum AdsProvider implements Serializable {
    NO_ADS("noads"),
    FACEBOOK("facebook"),
    MOPUB("mopub");

    private String value;

    AdsProvider(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static AdsProvider getValue(String value) {
        return ConvertUtils.getEnumByName(value, AdsProvider.class, NO_ADS);
    }

    @Override
    public String toString() {
        return getValue();
    }
}
