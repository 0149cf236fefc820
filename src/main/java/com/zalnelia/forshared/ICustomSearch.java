/*
 * Contract for starting and cancelling a paged search through a LoaderManager, with string results
 * delivered to a callback.
 */
package com.zalnelia.forshared;

import androidx.loader.app.LoaderManager;

import java.util.List;

public interface ICustomSearch {

    /**
     * Bundle keys under which makeLoad stores its arguments for the loader callbacks.
     */
    String SEARCH_ARG_QUERY    = "query";
    String SEARCH_ARG_OFFSET   = "offset";
    String SEARCH_ARG_LIMIT    = "limit";

    void makeLoad(LoaderManager loaderManager, String query, int offset, int limit);

    void cancelLoading(LoaderManager loaderManager);

    interface CustomSearchLoadedCallback {

        void onCustomSearchLoaded(List<String> searchResults);

    }
}
