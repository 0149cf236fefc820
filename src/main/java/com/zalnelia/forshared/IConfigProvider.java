package com.zalnelia.forshared;

/**
 * IConfigProvider
 * <p/>
 * Provides configuration about consumer_key, secret_key and base domain.
 */
public interface IConfigProvider {

    /**
     * Implementations may read these values from stored preferences on every call.
     */
    String getConsumerKey();
    String getConsumerSecret();
    boolean isSslEnabled();
    boolean isGzipEnabled();
    String getBaseDomain();
}
