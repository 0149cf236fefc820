/*
 * IWrapper that forwards track and artist searches to an Api bound to its own fixed host.
 */
package com.zalnelia.teltavik;

import com.teltavik.api.Api;
import com.teltavik.model.SearchResult;
import com.zalnelia.utils.PackageUtils;

import java.io.IOException;

public class MaxicoRockWrapper implements IWrapper {
    private Api api = new Api("api.gamma-tunes.example");

    public static MaxicoRockWrapper getInstance() {
        // Returns the shared MaxicoRockWrapper_ instance, created with the application context.
        return MaxicoRockWrapper_.getInstance_(PackageUtils.getAppContext());
    }

    /**
     * Errors from the Api reach the caller as IOException.
     */
    public SearchResult findTracks(String query) throws IOException {
        return api.findTrackAndArtist(query);
    }
}
