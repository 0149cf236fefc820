/*
 * Adapts the static Config helpers to IConfigProvider: the consumer key, secret, SSL flag and gzip
 * flag are read from the app's default SharedPreferences on each call, while the base domain comes
 * from Config without preferences.
 */
package com.zalnelia.forshared;

import android.content.SharedPreferences;

import com.zalnelia.utils.PackageUtils;

public class CustomConfigProvider implements IConfigProvider {

    // ==========================================
    // Methods
    // ==========================================

    private SharedPreferences getSharedPreferences(){
        // Looked up again on every getter call and not cached, so each value reflects the
        // preferences at the moment of that call.
        return PackageUtils.getDefaultSharedPreferences();
    }

    // ==========================================
    // Implements
    // ==========================================

    @Override
    public String getConsumerKey() {
        return Config.getConsumerKey(getSharedPreferences());
    }

    @Override
    public String getConsumerSecret() {
        return Config.getConsumerSecret(getSharedPreferences());
    }

    @Override
    public boolean isSslEnabled() {
        return Config.isSSLUsed(getSharedPreferences());
    }

    @Override
    public boolean isGzipEnabled() {
        return Config.isGzipUsed(getSharedPreferences());
    }

    @Override
    public String getBaseDomain() {
        return Config.getDomainUrl();
    }
}
