/*
 * Subclass of DiscoveryItemFragment that keeps categoryType, currentFolder and loadingFolderId
 * across instance-state saves. It also keeps the created view for id lookups and holds a per-class
 * bean map. During onCreate these fields are restored from the bundle before the base onCreate
 * runs, and onSaveInstanceState writes them back under the same keys. restartLoader and
 * updateActionBar hand the base call to the UI thread executor, while sendEvent runs the base call
 * on a background executor. Instances come from builder(), which copies the builder's arguments
 * into the new fragment.
 */
package com.zalnelia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.client.CloudFolder;
import com.zalnelia.core.ContentsCursor;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DiscoveryItemFragment_
    extends com.zalnelia.fragments.DiscoveryItemFragment
    implements BeanHolder, HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is current, objects that register a view listener attach to it; this
        // class registers none itself, and the previous notifier is restored after onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Restoring first means the base onCreate already sees the saved categoryType,
        // currentFolder and loadingFolderId.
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
        View view = contentView_;
        if (view == null) {
            return null;
        }
        // The result is null when no view exists yet or the id is absent; a view of another type
        // throws ClassCastException where the result is assigned.
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static com.zalnelia.fragments.DiscoveryItemFragment_.FragmentBuilder_ builder() {
        return new com.zalnelia.fragments.DiscoveryItemFragment_.FragmentBuilder_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreSavedInstanceState_. currentFolder is
        // stored as Serializable and cast back to CloudFolder, and null fields round-trip as null.
        outState.putString("categoryType", categoryType);
        outState.putSerializable("currentFolder", currentFolder);
        outState.putString("loadingFolderId", loadingFolderId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On first creation there is no saved bundle, so the fields keep the values set by the
        // base class.
        if (savedInstanceState == null) {
            return;
        }
        categoryType = savedInstanceState.getString("categoryType");
        currentFolder = ((CloudFolder) savedInstanceState.getSerializable("currentFolder"));
        loadingFolderId = savedInstanceState.getString("loadingFolderId");
    }

    @Override
    protected void restartLoader() {
        // The base method is posted with zero delay to the UI thread, so it can be called from any
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DiscoveryItemFragment_ .super.restartLoader();
            }

        }
        , 0L);
    }

    @Override
    protected void updateActionBar() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DiscoveryItemFragment_ .super.updateActionBar();
            }

        }
        , 0L);
    }

    @Override
    protected void sendEvent(final ContentsCursor cursor) {
        // The cursor is used by the base method on a background thread, after this call has
        // already returned.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    DiscoveryItemFragment_.super.sendEvent(cursor);
                } catch (Throwable e) {
                    // Failures go to the default uncaught exception handler instead of vanishing
                    // in the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<com.zalnelia.fragments.DiscoveryItemFragment_.FragmentBuilder_, com.zalnelia.fragments.DiscoveryItemFragment>
    {


        @Override
        public com.zalnelia.fragments.DiscoveryItemFragment build() {
            com.zalnelia.fragments.DiscoveryItemFragment_ fragment_ = new com.zalnelia.fragments.DiscoveryItemFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
