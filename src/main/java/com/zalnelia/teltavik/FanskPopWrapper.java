/*
 * IWrapper that forwards track and artist searches to an Api bound to a fixed host.
 */
package com.zalnelia.teltavik;

import com.teltavik.api.Api;
import com.teltavik.model.SearchResult;
import com.zalnelia.utils.PackageUtils;

import java.io.IOException;

public class FanskPopWrapper implements IWrapper {
    private Api api = new Api("api.alpha-tunes.example");

    public static FanskPopWrapper getInstance() {
        // Returns the shared FanskPopWrapper_ instance, created with the application context.
        return FanskPopWrapper_.getInstance_(PackageUtils.getAppContext());
    }

    /**
     * IOException from the Api passes straight through to the caller.
     */
    public SearchResult findTracks(String query) throws IOException {
        return api.findTrackAndArtist(query);
    }
}
