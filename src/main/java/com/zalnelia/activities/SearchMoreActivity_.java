/*
 * Subclasses SearchMoreActivity with the AndroidAnnotations wiring. Extras are copied into the
 * parent's fields before the parent's onCreate runs. Each setContentView then notifies the
 * registered listener, which binds the toolbar and player and calls onInit. IntentBuilder_ writes
 * the same extra keys that injectExtras_ reads, and setIntent reads them again when a new intent
 * arrives.
 */
package com.zalnelia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that reads the extras, binds the views and then runs onInit. It is the class
 * to launch, through intent().
 */
public final class SearchMoreActivity_ extends SearchMoreActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * These keys are shared by IntentBuilder_ and injectExtras_; changing one side alone loses
     * that extra.
     */
    public static final String CATEGORY_EXTRA = "category";
    public static final String QUERY_EXTRA = "query";
    public static final String GLOBAL_HEADERS_EXTRA = "global_headers";
    public static final String PARENT_ID_EXTRA = "parent_id";
    public static final String PARENT_TITLE_EXTRA = "parent_title";

    /**
     * Each activity has its own notifier, so listeners registered here are told only about this
     * activity's views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans are kept per activity instance in a plain map.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this activity's notifier the current one and returns the old one,
        // so the registration in init_ lands on it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(savedInstanceState);
        // The parent's onCreate already sees the field values taken from the extras.
        super.onCreate(savedInstanceState);
        // The previous notifier is put back so registrations made elsewhere go to their own
        // notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating here triggers onViewChanged, which binds the fields and calls onInit.
        setContentView(R.layout.activity_search_more);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // An unchecked cast: asking for the wrong view type fails with ClassCastException where
        // the result is used.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three overloads notify, so the fields are bound again and onInit runs again after
        // every content change.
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
        // Returns null for a class that was never put.
        return (T) this.beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        this.beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        this.playerView = hasViews.internalFindViewById(R.id.playerView);
        // onInit runs only after both fields are bound, since it uses the toolbar right away.
        onInit();
    }

    /**
     * A missing extra leaves its field at its initial value.
     */
    private void injectExtras_() {
        // getExtras() is null for an intent without extras, and then no field changes.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(CATEGORY_EXTRA)) {
                // The extra must hold a ZalneLiaCategorySearch, or this cast throws.
                this.category = (ZalneLiaCategorySearch) extras_.getSerializable(CATEGORY_EXTRA);
            }
            if (extras_.containsKey(QUERY_EXTRA)) {
                this.query = extras_.getString(QUERY_EXTRA);
            }
            if (extras_.containsKey(GLOBAL_HEADERS_EXTRA)) {
                this.globalHeaders = extras_.getBoolean(GLOBAL_HEADERS_EXTRA);
            }
            if (extras_.containsKey(PARENT_ID_EXTRA)) {
                this.parentId = extras_.getString(PARENT_ID_EXTRA);
            }
            if (extras_.containsKey(PARENT_TITLE_EXTRA)) {
                this.parentTitle = extras_.getString(PARENT_TITLE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // On a new intent, any extra it lacks leaves that field at its current value, not its
        // initial one.
        injectExtras_();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SearchMoreActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is used as the context, so the fragment must be attached
            // when the builder is made.
            super(fragment.getActivity(), SearchMoreActivity_.class);
            this.fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment builder starts through the fragment and an activity context through the
            // activity, both for a result. Any other context starts without one, and the request
            // code is dropped.
            if (this.fragmentSupport_ != null) {
                this.fragmentSupport_.startActivityForResult(this.intent, requestCode);
            } else if (this.context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) this.context, this.intent, requestCode, this.lastOptions);
            } else {
                this.context.startActivity(this.intent);
            }
            return new PostActivityStarter(this.context);
        }

        public IntentBuilder_ category(ZalneLiaCategorySearch category) {
            // Each setter stores one extra under its key and returns the builder for chaining.
            return super.extra(CATEGORY_EXTRA, category);
        }

        public IntentBuilder_ query(String query) {
            return super.extra(QUERY_EXTRA, query);
        }

        public IntentBuilder_ globalHeaders(boolean globalHeaders) {
            return super.extra(GLOBAL_HEADERS_EXTRA, globalHeaders);
        }

        public IntentBuilder_ parentId(String parentId) {
            return super.extra(PARENT_ID_EXTRA, parentId);
        }

        public IntentBuilder_ parentTitle(String parentTitle) {
            return super.extra(PARENT_TITLE_EXTRA, parentTitle);
        }
    }
}
