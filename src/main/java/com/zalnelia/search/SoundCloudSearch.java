/*
 * Runs one search request through SoundCloudWrapper and turns the tracks it finds into CloudFiles.
 * Only the query, the genre, the offset and the limit are sent; the category is ignored. A limit
 * of 0 skips the call. When no tracks come back, the result is a new empty list, never null.
 */
package com.zalnelia.search;

import com.lanvilor.sdk.apis.SearchRequestBuilder;
import com.zalnelia.client.CloudFile;
import com.zalnelia.soundcloud.SoundCloudWrapper;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class SoundCloudSearch implements Callable<List<CloudFile>> {

    private static final String TAG = "SearchType_SC";

    private final GlobalFilesController.SearchRequest searchRequest;

    public SoundCloudSearch(GlobalFilesController.SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    @Override
    public List<CloudFile> call() throws Exception {
        List<CloudFile> cloudFiles;
        String genre = null;

        // Only the first GENRE extra parameter is used, because the loop breaks on the first
        // match. Other kinds of parameter are ignored, and genre stays null when none is given.
        if (searchRequest.categorySearchExParams != null
                && searchRequest.categorySearchExParams.length > 0) {

            for (SearchRequestBuilder.CategorySearchExParam param : searchRequest.categorySearchExParams) {
                if (param.getCategorySearchEx() == SearchRequestBuilder.CategorySearchEx.GENRE) {
                    genre = param.getParamValue();
                    break;
                }
            }
        }

        // A limit of 0 skips the wrapper call entirely. A negative limit is passed to it
        // unchanged.
        List tracks = (searchRequest.limit != 0)
                ? SoundCloudWrapper.getInstance().findTrack(searchRequest.query, genre,
                searchRequest.offset, searchRequest.limit)
                : null;

        if (!ArrayUtils.isEmpty(tracks)) {
            Log.d(TAG, "Search: " + tracks.size() + " (limit: " + searchRequest.limit + ")");
            // Tracks are converted as a whole list, and trimming to the provider's share is done
            // later by the controller.
            cloudFiles = CloudFile.fromTracks(tracks);
        } else {
            Log.d(TAG, "Search: " + 0 + " (limit: " + searchRequest.limit + ")");
            cloudFiles = new ArrayList<>();
        }

        return cloudFiles;
    }

}
