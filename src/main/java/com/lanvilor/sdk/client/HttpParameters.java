package com.lanvilor.sdk.client;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Request parameters in insertion order. GET, DELETE and HEAD requests put them into the query
 * string (see Sdk4Request); POST without a body and PUT send them as a form body.
 */
public class HttpParameters extends LinkedHashMap<String, String> {

    /**
     * A null value means "not sent": callers pass optional values (a new name on copy or move)
     * straight through, so the key is dropped instead of stored.
     */
    @Override
    public String put(String key, String value) {
        if (value == null) {
            return remove(key);
        }
        return super.put(key, value);
    }

    /**
     * Form-encodes every parameter once (application/x-www-form-urlencoded).
     */
    public RequestBody toUrlEncodedFormEntity() {
        // Parameters are added in insertion order. FormBody percent-encodes every name and value.
        final FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}
