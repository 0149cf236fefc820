/*
 * Stores recent search queries through the platform's recent-suggestions provider and reads
 * suggestions back for an activity. The provider and saveSuggestion use the same authority, taken
 * from a string resource, and the same query-only mode. getSuggestions builds the suggestion query
 * URI described by the activity's searchable configuration, queries it through the app content
 * resolver and collects the query column from up to limit rows.
 */
package com.zalnelia.core;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    /**
     * setupSuggestions and SearchRecentSuggestions must agree on the mode, so both use this
     * constant.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    @Override
    public boolean onCreate() {
        setupSuggestions(getAuthority(getContext()), MODE);
        return super.onCreate();
    }

    public static String getAuthority(Context context) {
        return context.getString(R.string.search_suggestions_authority);
    }

    public static void saveSuggestion(Context context, String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                context,
                GlobalSearchSuggestionProvider.getAuthority(context),
                GlobalSearchSuggestionProvider.MODE
        );
        // Query-only mode keeps no second display line, so null is passed for it.
        suggestions.saveRecentQuery(query, null);
    }

    public static List<String> getSuggestions(Activity activity, String query, int limit) {
        // limit must not be negative, as ArrayList rejects a negative capacity; zero returns an
        // empty list because the read loop never runs.
        List<String> suggestions = new ArrayList<>(limit);

        SearchableInfo searchable = getSearchableInfo(activity);
        // An activity with no searchable configuration, or one without a suggest authority, gets
        // an empty list.
        if (searchable == null) {
            return suggestions;
        }
        String suggestAuthority = searchable.getSuggestAuthority();
        if (suggestAuthority == null) {
            return suggestions;
        }
        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(suggestAuthority)
                .query("")
                .fragment("");

        // if content path provided, insert it now
        String contentPath = searchable.getSuggestPath();
        if (contentPath != null) {
            uriBuilder.appendEncodedPath(contentPath);
        }

        // append standard suggestion query path
        uriBuilder.appendPath( SearchManager.SUGGEST_URI_PATH_QUERY);

        // With a selection, the query text goes in as its one argument; without one it becomes the
        // last path segment. Example: no suggest path, query "rock", limit 5 gives the authority,
        // then SUGGEST_URI_PATH_QUERY, then rock, with limit=5.
        String selection = searchable.getSuggestSelection();
        String []selArgs = null;
        if (selection != null) {    // use selection if provided
            selArgs = new String[] {query};
        } else {                    // no selection, use REST pattern
            uriBuilder.appendPath(query);
        }

        if (limit > 0) {
            uriBuilder.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, String.valueOf(limit));
        }

        Uri uri = uriBuilder.build();

        Cursor cursor = PackageUtils.getContentResolver().query(uri, null, selection, selArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < limit; i++) {
                        // Throws IllegalArgumentException if the provider's rows lack
                        // SUGGEST_COLUMN_QUERY; the finally still closes the cursor.
                        suggestions.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
                        if (!cursor.moveToNext())
                            break;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return suggestions;
    }

    private static SearchableInfo getSearchableInfo(Activity activity) {
        SearchManager searchManager = (SearchManager) PackageUtils.getAppContext().getSystemService(Context.SEARCH_SERVICE);
        // Returns null when the activity declares no searchable configuration.
        return searchManager.getSearchableInfo(activity.getComponentName());
    }
}
