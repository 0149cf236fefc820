/*
 * IWrapper that sends track and artist searches to an Api bound to a fixed host of its own.
 */
package com.zalnelia.teltavik;

import com.teltavik.api.Api;
import com.teltavik.model.SearchResult;
import com.zalnelia.utils.PackageUtils;

import java.io.IOException;

public class TeltaVikWrapper implements IWrapper {
    /**
     * Each instance builds its own Api. Through getInstance, however, only one instance exists.
     */
    private Api api = new Api("api.beta-tunes.example");

    /**
     * Returns the single shared instance held by TeltaVikWrapper_.
     */
    public static TeltaVikWrapper getInstance() {
        return TeltaVikWrapper_.getInstance_(PackageUtils.getAppContext());
    }

    @Override
    public SearchResult findTracks(String query) throws IOException {
        // IOException from the Api passes through unchanged.
        return api.findTrackAndArtist(query);
    }

}
