/*
 * Subclass of LibraryActivityFragment that adds AndroidAnnotations behaviour to it. During
 * onCreate it restores the search-box flag and query from the saved bundle and registers itself
 * for view-change notifications. It keeps the inflated root view so id lookups run against it, and
 * it calls onInit once onViewCreated fires. The same two fields are written back in
 * onSaveInstanceState. updateMediaStore and clearSearch are routed through UiThreadExecutor, and a
 * nested builder creates instances with their arguments attached.
 */
package com.zalnelia.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LibraryActivityFragment_ extends LibraryActivityFragment implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View contentView_;

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is made current while init_ and the parent onCreate run, so
        // registrations made there land on it. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is
        // cleared there.
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        restoreSavedInstanceState_(savedInstanceState);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, and through it onInit, only once the view hierarchy exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override

    protected void updateMediaStore() {
        // Runs the parent implementation through UiThreadExecutor with an empty id and zero delay,
        // so the work happens on the UI thread whichever thread calls it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LibraryActivityFragment_.super.updateMediaStore();
            }
        }, 0L);
    }

    @Override

    protected void clearSearch(final boolean shouldSetFocus) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LibraryActivityFragment_.super.clearSearch(shouldSetFocus);
            }
        }, 0L);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreSavedInstanceState_.
        outState.putBoolean("showSearchBox", showSearchBox);
        outState.putString("mSearchQuery", mSearchQuery);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so both fields keep their initial values.
        if (savedInstanceState == null) {
            return;
        }
        showSearchBox = savedInstanceState.getBoolean("showSearchBox");
        mSearchQuery = savedInstanceState.getString("mSearchQuery");
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        onInit();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, LibraryActivityFragment> {


        @Override
        public LibraryActivityFragment build() {
            // Instantiates this subclass rather than the parent so that the wiring above applies.
            // The args come from the FragmentBuilder.
            LibraryActivityFragment_ fragment_ = new LibraryActivityFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
