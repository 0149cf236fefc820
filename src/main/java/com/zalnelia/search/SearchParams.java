/*
 * Holds one process-wide search state: the current query, one saved earlier query, and a list of
 * parent ids. savePrevSearch copies the current query into the saved slot, and restorePrevSearch
 * copies it back, so a caller can take a snapshot and roll back to it later.
 */
package com.zalnelia.search;

import java.util.ArrayList;

public class SearchParams {

    private String searchQuery = "";
    private String prevSearchQuery = "";
    private ArrayList<String> searchParentIds = new ArrayList<>();

    private static SearchParams sInstance;

    public static SearchParams getInstance() {
        if(sInstance == null)
            synchronized (SearchParams.class) {
                if(sInstance == null) {
                    sInstance = new SearchParams();
                }
            }
        return sInstance;
    }

    public String getSearchQuery() { return searchQuery; }
    public void setSearchQuery(String searchQuery) { this.searchQuery = searchQuery; }

    /**
     * Returns the stored list itself, so changes the caller makes to it change this state.
     */
    public ArrayList<String> getSearchParentIds() { return searchParentIds; }
    public void setSearchParentIds(ArrayList<String> searchParentIds) { this.searchParentIds = searchParentIds; }

    public void savePrevSearch() { prevSearchQuery = searchQuery; }
    public void restorePrevSearch() { searchQuery = prevSearchQuery; }
}
