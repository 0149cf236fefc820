/*
 * Extends SelectLocalFilesActivity with the wiring its fields rely on. onCreate makes this
 * instance's view-change notifier current while init_ registers the activity and fetches the
 * AppPropsController instance, and only then runs the superclass's onCreate. The setContentView
 * call made there triggers onViewChanged, which binds toolbarWithActionMode before
 * setSupportActionBar uses it. IntentBuilder_ offers a builder-style launch from a Context or a
 * Fragment, and a class-keyed map backs the bean lookup.
 */
package com.zalnelia.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zalnelia.controllers.AppPropsController_;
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

public final class SelectLocalFilesActivity_ extends SelectLocalFilesActivity implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration goes to whichever notifier is current, so swapping this one in for init_
        // ties the activity to its own notifier; the old one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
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
        // Assigned before super.onCreate, so the controller is already set for the whole of the
        // superclass's onCreate.
        this.mAppPropsController = AppPropsController_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires after the layout is set, so findViewById can reach the toolbar.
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

    public static SelectLocalFilesActivity_.IntentBuilder_ intent(Context context) {
        return new SelectLocalFilesActivity_.IntentBuilder_(context);
    }

    public static SelectLocalFilesActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SelectLocalFilesActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; a class never stored yields null.
        return (T) this.beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        this.beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The layout must contain R.id.toolbarWithActionMode, because the superclass calls
        // getToolbar on this field right after setContentView.
        this.toolbarWithActionMode = ((ToolbarWithActionMode) hasViews.internalFindViewById(R.id.toolbarWithActionMode));
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SelectLocalFilesActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SelectLocalFilesActivity_.class);
            this.fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Results go to the fragment when the builder was made from one, and otherwise to the
            // activity through ActivityCompat with lastOptions; a non-Activity context cannot
            // receive a result, so the activity starts without one.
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
