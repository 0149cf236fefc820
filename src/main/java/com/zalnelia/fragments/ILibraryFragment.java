/*
 * Search fragment that also searches by a single filter and names its category.
 */
package com.zalnelia.fragments;

public interface ILibraryFragment extends ISearchFragment {

    void performSearch(String searchFilter);

    boolean onActionItemClicked(int itemId);

    String getCategoryTitle();

    String getCategoryValue();
}
