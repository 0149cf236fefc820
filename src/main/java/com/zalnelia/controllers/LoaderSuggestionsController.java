/*
 * Drives a single cursor loader that reads similar-track suggestions for one source id from the
 * alike-files content URI and hands each result to a callback. load first asks SyncService to
 * fetch alike files for the id, category and hash. It then starts or restarts the loader so the
 * query picks up the new id. The last requested id is remembered so repeated loads are skipped.
 */
package com.zalnelia.controllers;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalnelia.adapters.ContentCursorLoader;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

public class LoaderSuggestionsController implements LoaderManager.LoaderCallbacks<Cursor> {

    private final SuggestionsLoadedCallback suggestionsLoadedCallback;

    public interface SuggestionsLoadedCallback {
        void onSuggestionsLoaded(Cursor playSuggestionCursor);
    }

    private final static String ARG_LIMIT = "limit";
    private final static String ARG_SOURCE_ID = "source_id";
    /**
     * One fixed id, so a new load replaces the previous query instead of running beside it.
     */
    private final static int LOADER_SUGGESTIONS = 2001;
    public static final int DEFAULT_LIMIT = 1;

    private String lastLoadedSourceId = null;

    public LoaderSuggestionsController(SuggestionsLoadedCallback suggestionsLoadedCallback) {
        this.suggestionsLoadedCallback = suggestionsLoadedCallback;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (args == null) {
            // Without args there is no source id to query, so no loader is created.
            return null;
        }

        String sourceId = args.getString(ARG_SOURCE_ID);
        Uri.Builder uriBuilder = getPlaySuggestionsUri().buildUpon();
        uriBuilder.appendQueryParameter("global_files_query", sourceId);
        uriBuilder.appendQueryParameter("global_files_request_uuid", "");
        String sort = "global_index";
        if (args.containsKey(ARG_LIMIT)) {
            int limit = args.getInt(ARG_LIMIT);
            uriBuilder.appendQueryParameter("count", String.valueOf(limit));
            // With a limit of 1 the URI gets count=1 and the sort order becomes "global_index
            // LIMIT 1", capping rows in the query itself.
            sort += " LIMIT " + limit;
        }
        ContentCursorLoader loader = new ContentCursorLoader(PackageUtils.getAppContext(),
                uriBuilder.build(), null, null, null, sort);
        // Content changes reload the cursor at most once every 2000 ms.
        loader.setUpdateThrottle(2000);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (suggestionsLoadedCallback != null) {
            // data may be null or empty; the callback decides what that means.
            suggestionsLoadedCallback.onSuggestionsLoaded(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void load(LoaderManager loaderManager, String sourceId, String categoryId, String hash) {
        // Throws NullPointerException on a null sourceId. A repeat of the last requested id
        // returns before any sync request or query.
        if (sourceId.equals(lastLoadedSourceId)) {
            return;
        }

        lastLoadedSourceId = sourceId;
        Log.i("PlaySuggestions", "loading for " + sourceId + " with hash=" + hash + " for category=" + categoryId);

        SyncService.getAlikeFiles(sourceId, categoryId, hash, 0, DEFAULT_LIMIT);

        Bundle args = new Bundle(3);
        args.putString(ARG_SOURCE_ID, sourceId);
        Loader<Cursor> cursorLoader = loaderManager.getLoader(LOADER_SUGGESTIONS);
        if (cursorLoader == null) {
            // initLoader on an existing loader keeps its old args, so restartLoader is needed for
            // a new source id to reach onCreateLoader.
            loaderManager.initLoader(LOADER_SUGGESTIONS, args, this);
        } else {
            loaderManager.restartLoader(LOADER_SUGGESTIONS, args, this);
        }
    }

    public void cancelLoading(LoaderManager loaderManager) {
        loaderManager.destroyLoader(LOADER_SUGGESTIONS);
    }

    public Uri getPlaySuggestionsUri() {
        return SearchTable.CONTENT_ALIKE_FILES_URI();
    }
}
