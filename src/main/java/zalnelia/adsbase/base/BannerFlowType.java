/*
 * Banner placement flows with string values that toString returns; NONE has an empty value and is
 * the fallback of getValue(String). Serializable through IAdsFlowType.
 */
package zalnelia.adsbase.base;

import com.zalnelia.utils.ConvertUtils;

public enum BannerFlowType implements IAdsFlowType {
    NONE(""),
    ON_SEARCH_LIST("search_list"),
    ON_SEARCH_BANNER("search_banner")
    ;

    private String value;

    BannerFlowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static BannerFlowType getValue(String value) {
        return ConvertUtils.getEnumByName(value, BannerFlowType.class, NONE);
    }

    @Override
    public String toString() {
        return getValue();
    }
}
