package com.lanvilor.sdk.apis;

import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4Settings;

/**
 * Allows settings for application.
 */
public class SettingsRequestBuilder extends RequestBuilder {

    private static final String TAG = "SettingsRequestBuilder";
    public static final String APP_DEFAULT = "default";

    static private final String URL_SETTINGS = "settings";

    static final private String PARAM_QUERY = "query";

    public SettingsRequestBuilder(RequestExecutor requestExecutor) {
        super(requestExecutor);
    }

    /**
     * Return settings for application which called current sdk method.
     * If there aren't settings for application then return default settings
     *
     * @return settings
     * @throws ForsharedSdkException
     */
    public Sdk4Settings get() throws ForsharedSdkException {
        // Falls back to the shared default settings when the per-application result is empty; a
        // second empty result is returned as is.
        Sdk4Settings settings = get(getApplicationId());
        if (settings.isEmpty()) {
            settings = get(APP_DEFAULT);
        }

        return settings;
    }

    /**
     * Return settings for application
     *
     * @param query - necessary query
     * @return settings
     * @throws ForsharedSdkException
     */
    public Sdk4Settings get(final String query) throws ForsharedSdkException {
        final HttpParameters httpParameters = new HttpParameters();
        httpParameters.put(PARAM_QUERY, query);

        // Sent as a public request, so settings are fetched without user authentication.
        return executeAsPublic(URL_SETTINGS, RequestExecutor.Method.GET, httpParameters, Sdk4Settings.class);
    }

    public String getApplicationId() {
        // The client version string serves as the application id for the settings query.
        return getRequestExecutor().getOptions().getClientVersion();
    }
}
