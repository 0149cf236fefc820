/*
 * Runs one search request against the shared-file search through SyncOperations, as a Callable
 * that the controller can run as a background task. call() returns a new empty list without
 * searching when the query is empty, when the limit is zero or negative, or when the category is
 * USER. In every other case doGlobalFilesSearch queries repeatedly. After each attempt it drops
 * the query's first word, and it merges the results, removing duplicates by source id. Only a
 * limit of exactly 20 makes that loop try to fill the limit; any other limit stops it once
 * something is found.
 */
package com.zalnelia.search;

import android.text.TextUtils;

import com.lanvilor.sdk.apis.SearchRequestBuilder;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.zalnelia.client.CloudFile;
import com.zalnelia.syncadapter.SyncOperations;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

class ForSharedSearch implements Callable<List<CloudFile>> {
    private static final String TAG = "SearchType_4s";

    private final GlobalFilesController.SearchRequest searchRequest;

    public ForSharedSearch(GlobalFilesController.SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    @Override
    public List<CloudFile> call() throws Exception {
        List<CloudFile> cloudFiles;

        if (!StringUtils.isEmpty(searchRequest.query) && searchRequest.limit > 0) {
            // category is used as an ordinal into CategorySearch.values(). A value outside that
            // range throws ArrayIndexOutOfBoundsException, which the controller receives as an
            // ExecutionException from the task.
            SearchRequestBuilder.CategorySearch searchCategory =
                    SearchRequestBuilder.CategorySearch.values()[searchRequest.category];

            switch (searchCategory) {
                // USER searches get an empty list here and never call SyncOperations; the two log
                // lines only record the category and the limit.
                case USER:
                    Log.d(TAG, "Search: ", 0, " (category: USER)");
                    Log.d(TAG, "Search: ", 0, " (limit: ", searchRequest.limit, ")");
                    cloudFiles = new ArrayList<>();
                    break;

                default:
                    // Fill mode is on for a limit of 20 only. With limit 20 the loop retries until
                    // 20 distinct files are found; with limit 10 it stops after the first attempt
                    // that yields any file.
                    boolean hasFillToResultsLimit = searchRequest.limit == 20;
                    cloudFiles = doGlobalFilesSearch(searchRequest.query, searchCategory,
                            searchRequest.categorySearchExParams, searchRequest.offset,
                            searchRequest.limit, hasFillToResultsLimit);
                    Log.d(TAG, "Search: ", cloudFiles.size(), " (limit: ", searchRequest.limit, ")");
                    break;
            }

        } else {
            Log.d(TAG, "Search: ", 0, " (limit: ", searchRequest.limit, ")");
            cloudFiles = new ArrayList<>();
        }

        return cloudFiles;
    }

    // Repeats the search dropping the first word of the query each time, until enough results are found
    private List<CloudFile> doGlobalFilesSearch(String query,
                                                SearchRequestBuilder.CategorySearch categorySearch,
                                                SearchRequestBuilder.CategorySearchExParam[] categorySearchExParams,
                                                int offset,
                                                int limit,
                                                boolean hasFillToLimit) throws ForsharedSdkException {
        final int MAX_SEARCH_ATTEMPTS = 5;

        List<CloudFile> cloudFiles = new ArrayList<>(limit);
        // Holds the source ids of files already kept. A shorter query often returns the same files
        // again, and only the first copy is added, so earlier, more specific matches stay at the
        // front.
        Set<String> uniqueSourceIds = new HashSet<>(limit);

        // The loop goes on only while fewer than 5 attempts were made, the shortened query is
        // longer than 3 characters, and the goal is unmet: fewer than limit files in fill mode,
        // otherwise no file at all. For example, "the cat" shortens to "cat", which is never
        // searched.
        int searchAttemptsCount = 0;
        do {
            searchAttemptsCount++;
            Log.d(TAG, "doGlobalFilesSearch: ", query);

            // Every attempt sends the same offset and limit; only the query changes between
            // attempts.
            List<CloudFile> items = SyncOperations.getFilesFromSearch(query,
                    categorySearch,
                    categorySearchExParams,
                    offset, limit);

            if (!ArrayUtils.isEmpty(items)) {
                for (CloudFile item : items) {
                    if (!uniqueSourceIds.contains(item.getSourceId())) {
                        uniqueSourceIds.add(item.getSourceId());
                        cloudFiles.add(item);
                    }
                }
            }

            // Drops the leading word. "red hot chili peppers" becomes "hot chili peppers", then
            // "chili peppers", then "peppers". After a single-word query has been searched the
            // loop breaks, because no word is left to drop.
            if (!StringUtils.isEmpty(query)) {
                String[] split = TextUtils.split(query, " ");
                if (split.length > 1) {
                    String[] subArray = ArrayUtils.subArray(split, 1, split.length);
                    query = StringUtils.join(" ", subArray);
                } else {
                    break;
                }
            }

        } while (query.length() > 3
                && searchAttemptsCount < MAX_SEARCH_ATTEMPTS
                && ((hasFillToLimit) ?
                cloudFiles.size() < limit :
                cloudFiles.size() == 0));

        return cloudFiles;
    }
}
