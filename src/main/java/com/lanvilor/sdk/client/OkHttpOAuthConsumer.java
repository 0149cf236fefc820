/*
 * Signs OkHttp requests for OAuth with the signpost library: wrap adapts an okhttp3 Request so the
 * inherited signing code can work on it, the timestamp is shifted by a fixed clock offset, and
 * nonces come from one shared SecureRandom.
 */
package com.lanvilor.sdk.client;

import java.security.SecureRandom;
import java.util.Random;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;

import okhttp3.Request;

public class OkHttpOAuthConsumer extends AbstractOAuthConsumer {

    private static final Random RANDOM = new SecureRandom();

    private long timestampDiff;

    public OkHttpOAuthConsumer(String consumerKey, String consumerSecret, long timestampDiff) {
        super(consumerKey, consumerSecret);
        this.timestampDiff = timestampDiff;
    }

    @Override
    protected HttpRequest wrap(Object request) {
        if (!(request instanceof Request)) {
            throw new IllegalArgumentException(
                    "This consumer expects requests of type " + HttpRequest.class.getCanonicalName());
        }
        return new OkHttpRequestAdapter((Request) request);
    }

    @Override
    protected String generateTimestamp() {
        // Subtracts the offset in milliseconds and then truncates to whole seconds, so a clock at
        // 10,500 ms with a diff of 2,000 gives "8".
        return Long.toString((System.currentTimeMillis() - timestampDiff) / 1000);
    }

    @Override
    public String generateNonce() {
        // Any signed 64-bit value can come out, so the nonce may begin with a minus sign.
        return Long.toString(RANDOM.nextLong());
    }
}
