/*
 * Adds view binding, state saving and a builder to SelectLocalFilesFragment. onCreate registers
 * the fragment with its own view-change notifier and restores destFolderId and dialogType.
 * onCreateView keeps the inflated root, and onViewCreated then fires onViewChanged, which looks up
 * the buttons and bar in that root and calls afterView. onDestroyView drops the root and every
 * bound view, and FragmentBuilder_ creates instances that carry the builder's arguments.
 */
package com.zalnelia.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.squareup.otto.Subscribe;
import com.zalnelia.bus.ActionModeStateChangedEvent;
import com.zalnelia.lib.baseapp.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SelectLocalFilesFragment_ extends SelectLocalFilesFragment implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; null before the view exists and after onDestroyView.
     */
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration goes to the current notifier, so this one is swapped in for init_ and the
        // previous one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view is attached instead of searching.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return this.contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references lets the old view hierarchy be freed while the fragment
        // instance itself lives on.
        this.contentView_ = null;
        this.uploadButton = null;
        this.cancelButton = null;
        this.actionsLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, so the views exist and afterView can attach its click listeners.
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) this.beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        this.beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.uploadButton = ((Button) hasViews.internalFindViewById(R.id.uploadButton));
        this.cancelButton = ((Button) hasViews.internalFindViewById(R.id.cancelButton));
        this.actionsLayout = hasViews.internalFindViewById(R.id.actionsLayout);
        this.afterView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("destFolderId", this.destFolderId);
        // Both values are read back in onCreate, which runs before onActivityCreated, so they are
        // in place when that method skips the intent.
        outState.putInt("dialogType", this.dialogType);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A first creation has no bundle, so the field defaults stay until onActivityCreated reads
        // the intent.
        if (savedInstanceState == null) {
            return;
        }
        this.destFolderId = savedInstanceState.getString("destFolderId");
        this.dialogType = savedInstanceState.getInt("dialogType");
    }

    @Subscribe
    @Override
    public void onActionModeStateChanged(ActionModeStateChangedEvent event) {
        // Only delegates, keeping @Subscribe on this class.
        super.onActionModeStateChanged(event);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SelectLocalFilesFragment> {

        @Override
        public SelectLocalFilesFragment build() {
            // Builder arguments go onto the new fragment, but its setup values are read from the
            // activity's intent.
            SelectLocalFilesFragment_ fragment_ = new SelectLocalFilesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
