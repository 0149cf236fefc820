// Stand-in for com.quinny898.library.persistentsearch.SearchResult (a modified fork of the
// PersistentSearch library, never released to a registry). Written from its callers: one row of
// the search box's result list, either a history entry or a suggestion.
package com.quinny898.library.persistentsearch;

public class SearchResult {
    public final String title;
    public boolean fromHistory;

    public SearchResult(String title, boolean fromHistory) {
        this.title = title;
        this.fromHistory = fromHistory;
    }

    @Override
    public String toString() {
        return title;
    }
}
