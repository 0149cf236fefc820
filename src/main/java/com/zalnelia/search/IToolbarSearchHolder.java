/*
 * Callbacks from ToolbarSearchProvider to the screen that hosts the toolbar search.
 */
package com.zalnelia.search;

public interface IToolbarSearchHolder {
    void onSearchCleared();

    void performSearch(String query);

    void onToolbarContentUpdated();

    void onSearchClosed();
}
