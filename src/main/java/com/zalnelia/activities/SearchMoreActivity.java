package com.zalnelia.activities;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zalnelia.controllers.IBottomPlayer;
import com.zalnelia.executor.Executor;
import com.zalnelia.fragments.ISearchFragment;
import com.zalnelia.fragments.SearchFragment;
import com.zalnelia.fragments.SearchFragment_;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;
import com.zalnelia.utils.StringUtils;

/**
 * One search list: all results of one kind for the query, the library's matches under their own
 * header first (global headers), or the matching tracks of a folder found in the library (parent
 * id). Start it through SearchMoreActivity_.
 */
public class SearchMoreActivity extends PreviewableSplitActivity implements ISearchFragment.ISearchContainer {

    protected Toolbar toolbar;
    protected View playerView;

    protected ZalneLiaCategorySearch category = ZalneLiaCategorySearch.MUSIC;
    protected String query;
    protected boolean globalHeaders;
    protected String parentId;
    protected String parentTitle;

    /**
     * Runs once the views are bound. The list fragment is added only on a first start; a
     * recreated screen gets its own back from the fragment manager.
     */
    protected void onInit() {
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // The toolbar shows the query, unless a parent id is set; then it shows the folder's
        // title.
        ab.setTitle(StringUtils.isEmpty(parentId) ? query : parentTitle);
        if (getMasterFragment() == null) {
            setMasterFragment(SearchFragment_.builder()
                    .arg(SearchFragment.ARG_SEARCH_CATEGORY, category)
                    .arg(SearchFragment.ARG_SEARCH_HEADERS, globalHeaders)
                    .arg(SearchFragment.ARG_SEARCH_PARENT_ID, parentId)
                    .arg(SearchFragment.ARG_SEARCH_PARENT_TITLE, parentTitle)
                    .build());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((IBottomPlayer) playerView).update();
        // This runs on every resume, so the search is repeated each time the screen comes back.
        // Without a query, no search is made.
        if (!StringUtils.isEmpty(query)) {
            Executor.doIfCast(getMasterFragment(), ISearchFragment.class, fragment -> fragment.performSearch(query, null));
        }
    }

    @Override
    public void onBackPressed() {
        // When the bottom player takes the back press, the screen stays open.
        if (((IBottomPlayer) playerView).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public ISearchFragment.ViewMode getCurrentViewMode() {
        // This screen always shows results as a list.
        return ISearchFragment.ViewMode.LIST;
    }

    @Override
    public String getQuery() {
        return query;
    }
}
