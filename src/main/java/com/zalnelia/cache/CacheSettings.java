package com.zalnelia.cache;

import com.zalnelia.prefs.Properties_;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

/**
 * Which disk caches are on, read from the app properties (remote config). A cache switched off
 * for the user's language or country falls back to memory.
 */
public class CacheSettings {

    private static final String PREF_USE_LAST_SECURE_CACHE = "use_last_secure_cache";

    public static boolean isCacheSecureEnabled() {
        // A plain boolean with no per-locale switch-off.
        return props().cacheSecureEnabled().get();
    }

    public static boolean isUserCacheEnabled() {
        return isOn(props().cacheUserEnabled().get()) && !isDisabledForLocale(props().cacheUserDisabledForLocales().get());
    }

    public static boolean isSearchCacheEnabled() {
        return isOn(props().cacheSearchEnabled().get()) && !isDisabledForLocale(props().cacheSearchDisabledForLocales().get());
    }

    public static boolean isLikedEnabled() {
        // A plain boolean, so unlike the text switches, an unset value does not mean on.
        return props().likedEnabled().get() && !isDisabledForLocale(props().cacheLikedDisabledForLocales().get());
    }

    /**
     * Records whether the disk cache was last opened in secure mode.
     */
    public static void setUseLastSecureCache(boolean secured) {
        PackageUtils.getDefaultSharedPreferences().edit().putBoolean(PREF_USE_LAST_SECURE_CACHE, secured).apply();
    }

    private static Properties_ props() {
        return PackageUtils.getAppProperties();
    }

    /**
     * The switch is stored as text: empty (not configured) means on, otherwise it must read "true".
     */
    private static boolean isOn(String value) {
        // parseBoolean ignores case: " TRUE " is on, while "yes" or "1" is off.
        return StringUtils.isEmpty(value) || Boolean.parseBoolean(value.trim());
    }

    /**
     * The list holds language or country codes separated by commas, semicolons or spaces, e.g.
     * "de;fr,US".
     */
    private static boolean isDisabledForLocale(String locales) {
        if (!StringUtils.isEmpty(locales)) {
            // Each code is matched case-insensitively against both the user's language and
            // country, so "us" matches country "US".
            for (String locale : locales.split("[,; ]+")) {
                if (locale.equalsIgnoreCase(PackageUtils.getUserLocale())
                        || locale.equalsIgnoreCase(PackageUtils.getUserCountry())) {
                    return true;
                }
            }
        }
        return false;
    }
}
