/*
 * Subclass of CloudListFragment that binds its view fields, keeps a per-class bean map and moves
 * some base methods onto other threads. onCreate installs this fragment's own notifier and
 * registers the fragment as its listener. After onViewCreated, that notifier calls onViewChanged,
 * which looks up ratingBar, adsView and backupRemindBar in the view kept from onCreateView.
 * updateFragment and updateOptionsMenu hand the base call to the UI thread executor, and
 * onUserNewFolderNameInputed runs the base call on a background executor. Instances come from
 * builder(), which copies the builder's arguments into the new fragment.
 */
package com.zalnelia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;
import com.zalnelia.bus.TabTapAgainEvent;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.views.BackupRemindBarView;
import com.zalnelia.views.RatingBarView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CloudListFragment_ extends com.zalnelia.fragments.CloudListFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the static current notifier makes the registration inside init_ attach this
        // fragment to onViewChangedNotifier_. The previous notifier is put back afterwards, so the
        // order must stay: swap, init_, base onCreate, restore.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no view, so lookups return null
        // rather than failing.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is kept so internalFindViewById can search it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bound views are dropped along with the root view; onViewChanged fills them again
        // when a new view is created.
        contentView_ = null;
        this.ratingBar = null;
        this.adsView = null;
        this.backupRemindBar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after the base setup so the listener registered in onCreate, this fragment,
        // binds fields against the finished view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static com.zalnelia.fragments.CloudListFragment_.FragmentBuilder_ builder() {
        return new com.zalnelia.fragments.CloudListFragment_.FragmentBuilder_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T> T getBean(Class<T> beanClass) {
        // The result is null when no bean was stored for the class; putBean with the same class
        // replaces the earlier bean.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id gives null, while a view of another type under that id throws
        // ClassCastException at the cast.
        ratingBar = ((RatingBarView) hasViews.internalFindViewById(R.id.ratingBar));
        adsView = ((RelativeLayout) hasViews.internalFindViewById(R.id.adsView));
        backupRemindBar = ((BackupRemindBarView) hasViews.internalFindViewById(R.id.backupRemindBar));
    }

    @Override
    public void updateFragment() {
        // The base method is posted with zero delay to the UI thread, so callers on any thread can
        // use it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CloudListFragment_ .super.updateFragment();
            }

        }
        , 0L);
    }

    @Override
    protected void updateOptionsMenu() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CloudListFragment_ .super.updateOptionsMenu();
            }

        }
        , 0L);
    }

    @Deprecated
    @Override
    public void onUserNewFolderNameInputed(final String name) {
        // The base method runs on a background executor and this call returns at once; callers get
        // no result or completion signal.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CloudListFragment_.super.onUserNewFolderNameInputed(name);
                } catch (Throwable e) {
                    // Any failure is passed to the default uncaught exception handler, so it is
                    // not lost inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Subscribe
    @Override
    public void onTabTapAgainEvent(TabTapAgainEvent event) {
        super.onTabTapAgainEvent(event);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<com.zalnelia.fragments.CloudListFragment_.FragmentBuilder_, com.zalnelia.fragments.CloudListFragment>
    {


        /**
         * The builder returns the subclass, so the wiring above applies; arguments collected on
         * the builder become the fragment's arguments.
         */
        @Override
        public com.zalnelia.fragments.CloudListFragment build() {
            com.zalnelia.fragments.CloudListFragment_ fragment_ = new com.zalnelia.fragments.CloudListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
