/*
 * Binds an activity's persistent SearchBox and toolbar views to a holder that runs the searches,
 * and keeps the current query, the search box and the toolbar title in step. Both wrap factories
 * build the provider, look up the four views, wire their listeners, and register an instance-state
 * listener that unbinds everything on destroy. When any of the four views is missing, enabled
 * stays false. In that case showing the box, back handling, clearing and title updates do nothing,
 * and isSearchUIShown returns false. Text from the SearchBox reaches onSearch, which calls
 * performSearch only when the text differs from the stored query.
 */
package com.zalnelia.search;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quinny898.library.persistentsearch.SearchBox;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.ui.IInstanceStateActivity;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;

public class ToolbarSearchProvider {
    private final IToolbarSearchHolder toolbarSearchHolder;
    /**
     * getActivity casts this to Activity, so the object passed in must be both an
     * IInstanceStateActivity and an Activity.
     */
    private IInstanceStateActivity activity;

    private SearchBox searchBox;
    private View toolbarContent;
    private TextView searchEditText;
    private ImageView searchBackButton;

    private String searchQuery = "";
    private boolean enabled = false;

    /**
     * On destroy, unbinds the views' listeners and drops the search listener, so the views stop
     * calling back into this provider and its holder.
     */
    private final IInstanceStateActivity.InstanceStateAdapter instanceStateListener =
            new IInstanceStateActivity.InstanceStateAdapter() {
                @Override
                public void onDestroy() {
                    ViewUtils.unBindListeners(searchBox);
                    ViewUtils.unBindListeners(searchEditText);
                    ViewUtils.unBindListeners(searchBackButton);

                    if (searchBox != null) {
                        searchBox.setSearchListener(null);
                    }
                }
            };

    public ToolbarSearchProvider(IToolbarSearchHolder toolbarSearchHolder,
                                 IInstanceStateActivity activity) {
        this.toolbarSearchHolder = toolbarSearchHolder;
        this.activity = activity;
    }

    /**
     * The activity must implement both IToolbarSearchHolder and IInstanceStateActivity, or a cast
     * throws ClassCastException. The views are bound before the destroy listener is registered.
     */
    public static ToolbarSearchProvider wrap(Activity activity) {
        ToolbarSearchProvider toolbarSearchProvider = new ToolbarSearchProvider(
                (IToolbarSearchHolder) activity,
                (IInstanceStateActivity) activity);

        toolbarSearchProvider.initViews();
        ((IInstanceStateActivity) activity).addInstanceStateListener(toolbarSearchProvider.instanceStateListener);

        return toolbarSearchProvider;
    }

    public static ToolbarSearchProvider wrap(Fragment fragment) {
        // A null from getIfCast is rejected with IllegalArgumentException. The fragment itself
        // must implement IToolbarSearchHolder, or the cast below throws.
        IInstanceStateActivity activity = Executor.getIfCast(fragment.getActivity(), IInstanceStateActivity.class);
        if (activity == null) {
            throw new IllegalArgumentException("Activity must be instance of " + IInstanceStateActivity.class.getSimpleName());
        }
        ToolbarSearchProvider toolbarSearchProvider = new ToolbarSearchProvider(
                (IToolbarSearchHolder) fragment, activity);

        toolbarSearchProvider.initViews();
        activity.addInstanceStateListener(toolbarSearchProvider.instanceStateListener);

        return toolbarSearchProvider;
    }

    private void initViews() {
        Activity activity = getActivity();
        // Without an activity the views stay null and enabled stays false, which makes the
        // provider inert.
        if (activity == null) return;

        searchBox = (SearchBox) ViewUtils.findViewById(activity, R.id.search_box);
        toolbarContent = ViewUtils.findViewById(activity, R.id.toolbar_content);
        searchEditText = (TextView) ViewUtils.findViewById(activity, R.id.toolbarSearchEditText);
        searchBackButton = (ImageView) ViewUtils.findViewById(activity, R.id.toolbarSearchBackButton);

        // True only when all four views were found. Every method that touches a view checks this
        // flag first.
        enabled = ViewUtils.exist(searchBox, toolbarContent, searchEditText, searchBackButton);

        initSearch();
    }

    public Activity getActivity() {
        return (Activity) activity;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void showSearchBox() {
        if (enabled) {
            // Reveals the search box, animating it out of the toolbar search text view.
            Executor.doIfExists(getActivity(), activity -> searchBox.revealFromMenuItem(R.id.toolbarSearchEditText, activity));
        }
    }

    public boolean isSearchUIShown() {
        // The search UI counts as shown while the box is open, or while the toolbar content is
        // visible, which updateTitle arranges for a non-empty query.
        return enabled && (searchBox.isSearchOpen() || ViewUtils.isVisible(toolbarContent));
    }

    /**
     * The first back press closes an open box; the next clears a non-empty query and hides the
     * box. It returns true when the press was consumed, and false so the caller can handle it.
     */
    public boolean onBackPressed() {
        if (enabled) {
            if (searchBox.isSearchOpen()) {
                searchBox.toggleSearch();
                return true;

            } else if (!StringUtils.isEmpty(getSearchQuery())) {
                clearSearch(false);
                return true;
            }
        }

        return false;
    }

    protected void initSearch() {
        if (!enabled) {
            return;
        }

        searchEditText.setOnClickListener(v -> showSearchBox());
        ViewUtils.setVisible(searchEditText, true);

        // The back arrow uses the same logic as the system back press, and its return value is
        // ignored.
        searchBackButton.setOnClickListener(v -> onBackPressed());

        searchBox.clearFocus();
        searchBox.clearSearchable();
        searchBox.updateResults();
        searchBox.setLogoText("");
        // Puts the stored query back into the box, which is empty at first.
        searchBox.setSearchString(searchQuery);
        updateTitle();

        searchBox.setSearchListener(new SearchBox.SearchListener() {
            @Override
            public void onSearchOpened() {
                searchBox.clearSearchable();
                searchBox.updateResults();
            }

            @Override
            public void onSearchCleared() {
                clearSearch(true);
            }

            @Override
            public void onSearchClosing() {
                Executor.doIfExists(getActivity(),
                        activity -> {
                            searchBox.hideCircularly(activity);
                            searchBox.clearFocus();
                        });
            }

            @Override
            public void onSearchClosed() {
                toolbarSearchHolder.onSearchClosed();
            }

            @Override
            public void onSearchTermChanged() {
                // Each change of the search term is handled as a full search. The equality check
                // in onSearch keeps unchanged text from searching again.
                onSearch(searchBox.getSearchText());
            }

            @Override
            public void onSearch(String text) {
                // For example, stored "ab" and incoming "abc" gives performSearch("abc"), while
                // submitting "abc" again does nothing.
                if (!StringUtils.equals(searchQuery, text)) {
                    searchQuery = text;
                    updateTitle();
                    toolbarSearchHolder.performSearch(searchQuery);
                }
            }
        });
    }

    private void clearSearch(boolean needShowSearchBox) {
        if (enabled) {
            // The whole reset runs on the UI thread, so clearSearch can be called from any thread.
            Executor.runInUIThread(() -> {
                searchQuery = "";
                searchEditText.setText("");
                searchBox.setSearchString("");
                searchBox.setLogoText("");
                searchBox.clearSearchable();
                searchBox.updateResults();

                updateTitle();

                // Runs an empty search even when the query was already empty.
                toolbarSearchHolder.performSearch("");

                // A clear from inside the box (true) keeps the box open or reopens it; a clear
                // from a back press (false) hides it.
                if (needShowSearchBox) {
                    if (!searchBox.isSearchOpen()) {
                        showSearchBox();
                    }

                } else {
                    searchBox.hideCircularly(getActivity());
                    searchBox.clearFocus();
                }

                // The holder hears onSearchCleared only after the empty search and the change to
                // the box's visibility.
                toolbarSearchHolder.onSearchCleared();
            });
        }
    }

    public void updateTitle() {
        if (enabled) {
            // An empty query hides the toolbar content. A non-empty one is shown as the title
            // text, and the holder is notified in both cases.
            if (StringUtils.isEmpty(getSearchQuery())) {
                ViewUtils.setVisible(toolbarContent, false);

            } else {
                searchEditText.setText(getSearchQuery());
                ViewUtils.setVisible(toolbarContent, true);
            }

            toolbarSearchHolder.onToolbarContentUpdated();
        }
    }
}
