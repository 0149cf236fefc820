/*
 * Runs the library-selection screen on top of SelectFromLibraryActivity and supplies the wiring
 * its fields depend on. During onCreate it installs its own view-change notifier, so any
 * setContentView call fires onViewChanged, which binds the toolbar and both buttons and then calls
 * onAfterViews. The destination folder id goes into the saved state and is read back before the
 * superclass's onCreate runs. IntentBuilder_ starts the screen from a Context or a Fragment, and a
 * class-keyed map backs the bean lookup.
 */
package com.zalnelia.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;
import com.zalnelia.bus.ActionModeStateChangedEvent;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.views.ToolbarWithActionMode;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SelectFromLibraryActivity_ extends SelectFromLibraryActivity implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current, so this instance's
        // notifier is made current for init_, and the previous one is put back once super.onCreate
        // returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        // Runs before super.onCreate, so the listener is registered and destFolderId restored
        // before any setContentView the superclass makes.
        this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

	@Override
    public <T extends View> T internalFindViewById(int id) {
		return super.findViewById(id);
	}

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after super.setContentView means the views exist when onViewChanged looks them
        // up; all three overloads follow this order.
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

    public static SelectFromLibraryActivity_.IntentBuilder_ intent(Context context) {
        return new SelectFromLibraryActivity_.IntentBuilder_(context);
    }

    public static SelectFromLibraryActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SelectFromLibraryActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; a class never passed to putBean yields null, and a second putBean with
        // the same class replaces the earlier bean.
        return (T) this.beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        this.beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null; onAfterViews runs only after all
        // three lookups are done.
        this.toolbarWithActionMode = ((ToolbarWithActionMode) hasViews.internalFindViewById(R.id.toolbarWithActionMode));
        this.uploadButton = ((Button) hasViews.internalFindViewById(R.id.uploadButton));
        this.cancelButton = ((Button) hasViews.internalFindViewById(R.id.cancelButton));
        this.onAfterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("destFolderId", this.destFolderId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh start has no bundle, so destFolderId keeps the value it already had.
        if (savedInstanceState == null) {
            return;
        }
        this.destFolderId = savedInstanceState.getString("destFolderId");
    }

    @Subscribe
    @Override
    public void onActionModeStateChanged(ActionModeStateChangedEvent event) {
        super.onActionModeStateChanged(event);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SelectFromLibraryActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The host activity serves as the context, while the fragment is kept so a result can
            // be routed back to it.
            super(fragment.getActivity(), SelectFromLibraryActivity_.class);
            this.fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Built from a fragment, the result returns to that fragment; with an Activity context
            // ActivityCompat also passes lastOptions; any other context cannot receive a result,
            // so the request code is dropped and the activity starts plainly.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
