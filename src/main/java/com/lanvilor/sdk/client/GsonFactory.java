package com.lanvilor.sdk.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson of the SDK. JSON keys are the field names of the models as they are (Sdk4User's
 * "firstName", Sdk4Folder's "numChildren"); dates are written like the server's Date header
 * (RequestExecutor's JSON_DATE_FORMAT) and read in that form or ISO 8601.
 */
public class GsonFactory {

    private static final String JSON_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss ZZZZ";

    /**
     * Gson may be shared across threads. The format applies to java.util.Date fields.
     */
    private static final Gson sGson = new GsonBuilder()
            .setDateFormat(JSON_DATE_FORMAT)
            .create();

    public static Gson getInstance() {
        return sGson;
    }
}
