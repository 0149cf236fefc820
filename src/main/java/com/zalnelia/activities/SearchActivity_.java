/*
 * Binds the layout's views into SearchActivity's fields and runs its search setup once they exist.
 * onCreate installs its own OnViewChangedNotifier, restores viewMode and showSearchBox, and runs
 * the parent onCreate. setContentView then notifies onViewChanged, which looks up every view and
 * calls onInitSearch. performSearch and clearSearch are routed through UiThreadExecutor so the
 * parent logic runs on the UI thread. IntentBuilder_ builds launch intents and starts them from a
 * fragment when one was given.
 */
package com.zalnelia.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.quinny898.library.persistentsearch.SearchBox;
import com.zalnelia.fragments.ISearchFragment;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.views.ToolbarWithActionMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchActivity_ extends SearchActivity implements BeanHolder, HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap brackets init_ and super.onCreate so registration goes to this
        // activity's notifier; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // setContentView comes last, so view binding and onInitSearch run after parseIntent has
        // already set searchCategory and the query.
        setContentView(R.layout.activity_search_one_panel_music);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant fires the notification, so views are bound however the
        // content is set.
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked lookup: returns null for a class never stored with putBean.
        return (T) this.beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        this.beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.toolbarWithActionMode = (ToolbarWithActionMode) hasViews.internalFindViewById(R.id.toolbarWithActionMode);
        this.tabs = (PagerSlidingTabStrip) hasViews.internalFindViewById(R.id.tabs);
        this.pager = (ViewPager) hasViews.internalFindViewById(R.id.pager);
        this.searchBox = (SearchBox) hasViews.internalFindViewById(R.id.search_box);
        this.searchEditText = (TextView) hasViews.internalFindViewById(R.id.searchEditText);
        this.searchButton = (ImageView) hasViews.internalFindViewById(R.id.searchButton);
        this.playerView = hasViews.internalFindViewById(R.id.playerView);
        // Called only after every field above is assigned, as onInitSearch requires.
        onInitSearch();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("viewMode", this.viewMode);
        // These two keys are the ones restoreSavedInstanceState_ reads back on recreation.
        outState.putBoolean("showSearchBox", this.showSearchBox);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Runs before super.onCreate, so the parent sees the restored values.
        this.viewMode = (ISearchFragment.ViewMode) savedInstanceState.getSerializable("viewMode");
        this.showSearchBox = savedInstanceState.getBoolean("showSearchBox");
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SearchActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Launches use the fragment's host activity as the context, and startForResult routes
            // through the fragment so the result returns to it.
            super(fragment.getActivity(), SearchActivity_.class);
            this.fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Fragment first, then an Activity context with any options; a plain context falls
            // back to startActivity and no result is delivered.
            Fragment fragment = this.fragmentSupport_;
            if (fragment != null) {
                fragment.startActivityForResult(this.intent, requestCode);
            } else if (this.context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) this.context, this.intent, requestCode, this.lastOptions);
            } else {
                this.context.startActivity(this.intent);
            }
            return new PostActivityStarter(this.context);
        }
    }

    @Override
    protected void performSearch(final String query, final ArrayList<String> stackParentIds) {
        // Hands the parent implementation to UiThreadExecutor with an empty id and zero delay, so
        // it executes on the UI thread whatever thread calls it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchActivity_.super.performSearch(query, stackParentIds);
            }
        }, 0L);
    }

    @Override
    protected void clearSearch(final boolean show) {
        // Same routing as performSearch: clearing touches views, so the parent logic runs on the
        // UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchActivity_.super.clearSearch(show);
            }
        }, 0L);
    }
}
