/*
 * Serves the GO_MUSIC, FANSK_POP and MAXICO_ROCK providers. The constructor fixes both the wrapper
 * and the type, and the type is used again for each source id. Only the query text is sent to the
 * wrapper; offset, category and extra parameters are not passed. The limit acts only as an on/off
 * switch, where 0 skips the search, and as a value in the log. Every returned song becomes a
 * CloudFile, and trimming to the limit is left to GlobalFilesController.
 */
package com.zalnelia.search;

import com.teltavik.model.SearchResult;
import com.teltavik.model.Song;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudObject;
import com.zalnelia.forshared.SearchProvider;
import com.zalnelia.teltavik.FanskPopWrapper;
import com.zalnelia.teltavik.TeltaVikWrapper;
import com.zalnelia.teltavik.IWrapper;
import com.zalnelia.teltavik.MaxicoRockWrapper;
import com.zalnelia.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Searches one of the TeltaVik-family catalogs; the provider type picks both the wrapper and the
 * source-id scheme.
 */
public class TeltaVikSearch implements Callable<List<CloudFile>> {
    private static final String TAG = "SearchType_GOM";

    private final GlobalFilesController.SearchRequest searchRequest;
    /**
     * Chosen once in the constructor from the same type that getSourceId uses later, so the
     * wrapper and the id scheme always match.
     */
    private IWrapper wrapper;
    private SearchProvider.Type type;

    public TeltaVikSearch(SearchProvider.Type type, GlobalFilesController.SearchRequest searchRequest) {
        this.type = type;
        this.searchRequest = searchRequest;
        wrapper = getWrapperInstance(type);
    }

    @Override
    public List<CloudFile> call() throws Exception {
        List<CloudFile> cloudFiles;

        // A limit of 0 means no request is made, and the result falls through to an empty list.
        SearchResult result = (searchRequest.limit != 0)
                ? wrapper.findTracks(searchRequest.query)
                : null;

        // A null result or a null song list gives a new empty list, so call never returns null.
        if (result != null && result.getSongs() != null) {
            List<Song> songs = result.getSongs();
            List<CloudFile> files = new ArrayList<>(songs.size());
            for (Song song : songs) {
                // Each song id gets a prefix for its provider, so the same raw id from two
                // catalogs yields different source ids. This matters because ForSharedSearch uses
                // source ids to remove duplicates.
                String sourceId = getSourceId(type, song.getId());
                CloudFile cloudFile = CloudFile.fromSearchGoMSong(sourceId, song);
                files.add(cloudFile);
            }
            Log.d(TAG, "Search: " + files.size() + " (limit: " + searchRequest.limit + ")");
            cloudFiles = files;
        } else {
            Log.d(TAG, "Search: " + 0 + " (limit: " + searchRequest.limit + ")");
            cloudFiles = new ArrayList<>();
        }

        return cloudFiles;
    }

    private String getSourceId(SearchProvider.Type type, String id) {
        switch (type) {
            case FANSK_POP:
                return CloudObject.createFanskPopSourceId(id);

            case MAXICO_ROCK:
                return CloudObject.createMaxicoRockSourceId(id);

            // Any other type falls back to the TeltaVik source-id scheme.
            default:
                return CloudObject.createTeltaVikSourceId(id);
        }
    }

    private IWrapper getWrapperInstance(SearchProvider.Type type) {
        IWrapper wrapper;
        switch (type) {
            case FANSK_POP:
                wrapper = FanskPopWrapper.getInstance();
                break;

            case MAXICO_ROCK:
                wrapper = MaxicoRockWrapper.getInstance();
                break;

            // Any other type falls back to the TeltaVik wrapper.
            default:
                wrapper = TeltaVikWrapper.getInstance();
                break;
        }
        return wrapper;
    }

}
