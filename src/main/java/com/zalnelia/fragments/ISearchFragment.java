/*
 * Content fragment that runs queries limited to parent ids and switches view mode. The nested
 * container type supplies the current view mode and query.
 */
package com.zalnelia.fragments;

import java.util.ArrayList;

public interface ISearchFragment extends IContentFragment {

    void performSearch(String searchQuery, ArrayList<String> parentIds);

    ArrayList<String> getParentIds();

    void setViewMode(ViewMode viewMode);

    interface ISearchContainer {
        ViewMode getCurrentViewMode();

        String getQuery();
    }

    enum ViewMode {
        UNDEFINED, LIST, GRID
    }
}
