/*
 * Singleton wrapper around an Api client that is created lazily, and sets the user's locale on it
 * both at injection time and before each feed update. getInstance goes through the ITunesWrapper_
 * subclass, which holds the single instance.
 */
package com.zalnelia.itunes;

import com.cytefen.api.Api;
import com.cytefen.object.Feed;
import com.zalnelia.client.RestClientUtils;
import com.zalnelia.utils.PackageUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;

import java.io.IOException;

@EBean(scope = EBean.Scope.Singleton)
public class ITunesWrapper {

    private Api api;

    /**
     * Creates the Api on first use, inside a lock on this instance, with the default HTTP client
     * from RestClientUtils.
     */
    private Api getApi() {
        if (api == null) {
            synchronized (this) {
                if (api == null) {
                    api = new Api(RestClientUtils.getDefaultHttpClient());
                }
            }
        }
        return api;
    }

    @AfterInject
    protected void onInit() {
        // Runs after injection and calls getApi through setLocale, so the client is created during
        // initialisation.
        setLocale(PackageUtils.getUserLocale());
    }

    public static ITunesWrapper getInstance() {
        return ITunesWrapper_.getInstance_(PackageUtils.getAppContext());
    }

    public Feed updateFeed() throws IOException {
        // The locale is read again on each update, so a change to the user locale takes effect on
        // the next feed request.
        setLocale(PackageUtils.getUserLocale());
        return getApi().updateFeed();
    }

    public void setLocale(String locale) {
        getApi().setLocale(locale);
    }

    public void setLimit(int limit) {
        getApi().setLimit(limit);
    }

}
