/*
 * Builds an Sdk4Error from a server response. The body is taken from what HttpUtils.getXBody
 * extracts, falling back to the response body when that is empty, and is then parsed by the
 * response's content type: JSON through the shared Gson instance, or form-encoded pairs decoded as
 * UTF-8. Any other type, or a JSON syntax failure, is logged and yields null, as does an empty
 * body.
 */
package com.lanvilor.sdk.exceptions;

import android.text.TextUtils;
import android.util.Log;

import com.lanvilor.sdk.client.GsonFactory;
import com.lanvilor.sdk.client.HttpUtils;
import com.lanvilor.sdk.models.Sdk4Error;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/** Класс для создания ошибок в API 4.0  **  */
public class Sdk4ErrorHelper {
    public static final String TAG = "Sdk4ErrorHelper";

    public static Sdk4Error getSdk4Error(Response response) throws IOException {
        String body = HttpUtils.getXBody(response);
        if(TextUtils.isEmpty(body)) {
            body = HttpUtils.getBodyString(response);
        }
        final String contentType = HttpUtils.getContentType(response);
        return getSdk4Error(body, contentType);
    }

    public static Sdk4Error getSdk4Error(String body, String contentType) {
        Sdk4Error result = null;

        if(!TextUtils.isEmpty(body)) {
            // Prefix matching accepts a type followed by parameters, such as application/json;
            // charset=utf-8; contentType is required to be non-null whenever the body is
            // non-empty.
            if(contentType.startsWith("application/json")) {
                try {
                    result = GsonFactory.getInstance().fromJson(body, Sdk4Error.class);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else if(contentType.startsWith("application/x-www-form-urlencoded")) {
                try {
                    // Decodes the whole body first, then splits it into fields; only code and
                    // message are used, a missing field gives null, and code=100&message=Full
                    // gives code 100 and message Full.
                    final String decodedContent = URLDecoder.decode(body, "UTF-8");
                    final Map<String, String> errorFields = parseParams(decodedContent);
                    result = new Sdk4Error(errorFields.get("code"), errorFields.get("message"), "");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else {
                Log.e(TAG, "Response body: \n" + body);
            }
        }

        return result;
    }

    /**
     * Splits on & and then at the first =, so a=b=c maps a to b=c; pieces without = are skipped
     * and a repeated key keeps its last value.
     */
    protected static Map<String, String> parseParams(String content) {
        final String[] params = content.split("&");
        Map<String, String> result = new HashMap<String, String>();
        for (String param : params) {
            final int delimiterPos = param.indexOf('=');
            if(delimiterPos >= 0) {
                result.put(param.substring(0, delimiterPos), param.substring(delimiterPos + 1));
            }
        }
        return result;
    }
}
