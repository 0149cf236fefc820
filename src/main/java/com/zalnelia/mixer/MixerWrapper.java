/*
 * Wraps the evvolin Api client as a singleton to fetch search suggestions and turn them into
 * Sdk4Suggestion objects. Network or runtime failures are logged and produce an empty array, never
 * an exception.
 */
package com.zalnelia.mixer;

import android.util.Log;

import com.lanvilor.sdk.models.Sdk4Suggestion;
import com.evvolin.api.Api;
import com.evvolin.object.MixerSuggestions;
import com.evvolin.object.Suggestions;
import com.zalnelia.client.RestClientUtils;
import com.zalnelia.utils.PackageUtils;

import org.androidannotations.annotations.EBean;

import java.io.IOException;

@EBean(scope = EBean.Scope.Singleton)
public class MixerWrapper {

    private static final String TAG = "MixerWrapper";

    private Api api;

    /**
     * Builds the Api lazily with the shared default HTTP client. The second null check inside the
     * lock stops two threads from each creating one.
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

    public static MixerWrapper getInstance() {
        return MixerWrapper_.getInstance_(PackageUtils.getAppContext());
    }

    public void setMixerUrl(String apiUrl) {
        // Api.setApiUrl is static, so this call does not touch the cached api instance.
        Api.setApiUrl(apiUrl);
    }

    public Sdk4Suggestion [] getSuggestions(String queryString){
        MixerSuggestions response = null;
        try {
            response = getApi().getSuggestions(queryString);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG,e.getMessage(),e);
        }
        // A null response, which is what a caught error leaves, and a response without results
        // both fall through to the empty array. Callers therefore never receive null.
        if (response != null && response.hasResults()) {
            Suggestions [] mixerSuggestions = response.getSuggest().getSuggestions();
            Sdk4Suggestion [] suggestions = new Sdk4Suggestion[mixerSuggestions.length];
            // Only the suggestion text is copied, one object per entry in the same order; three
            // mixer suggestions give an array of length three.
            for (int i = 0; i < mixerSuggestions.length; i++) {
                suggestions[i] = new Sdk4Suggestion();
                suggestions[i].setSuggestion(mixerSuggestions[i].getSuggestion());
            }
            return suggestions;
        }
         return new Sdk4Suggestion[0];
    }
}
