/*
 * Extends UpdateApplicationDialogFragment to fill its fields and run its loading off the main
 * thread. In onCreate it copies the forceShow, updateVersion and url arguments into the inherited
 * fields and fetches the analytics helper. It keeps the root view so id lookups go through it, and
 * it sends startLoad to a background executor. FragmentBuilder_ writes the same argument keys that
 * the injector reads, so builder().url(u).build() yields a fragment whose url is set during
 * onCreate.
 */
package com.zalnelia.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.utils.GoogleAnalyticsUtils_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UpdateApplicationDialogFragment_
    extends UpdateApplicationDialogFragment
    implements BeanHolder, HasViews
{

    public static final String FORCE_SHOW_ARG = "forceShow";
    public static final String UPDATE_VERSION_ARG = "updateVersion";
    public static final String URL_ARG = "url";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is active only while init_ and the parent onCreate run, then the previous
        // one is restored, so listeners registered in that window attach to this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, when no content view is held.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference makes later internalFindViewById calls return null instead of
        // reaching into a destroyed view.
        this.contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        // The helper is fetched with getActivity() during onCreate, so it is tied to the activity
        // the fragment is attached to at that moment.
        googleAnalyticsUtils = GoogleAnalyticsUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners registered during onCreate run here, after the parent has handled the new
        // view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static UpdateApplicationDialogFragment_.FragmentBuilder_ builder() {
        return new UpdateApplicationDialogFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> clazz) {
        // Unchecked cast of whatever was stored for the class; it returns null for a class never
        // passed to putBean.
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // A missing bundle or a missing key leaves the field at its current value instead of
        // resetting it.
        if (args != null) {
            if (args.containsKey(FORCE_SHOW_ARG)) {
                forceShow = args.getBoolean(FORCE_SHOW_ARG);
            }
            if (args.containsKey(UPDATE_VERSION_ARG)) {
                updateVersion = args.getString(UPDATE_VERSION_ARG);
            }
            if (args.containsKey(URL_ARG)) {
                url = args.getString(URL_ARG);
            }
        }
    }

    @Override
    void startLoad(Context context) {
        // The parent's startLoad runs on the executor's thread, not the caller's. Any throwable
        // goes to the default uncaught exception handler instead of being lost in the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    UpdateApplicationDialogFragment_.super.startLoad(context);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * A fragment builder for UpdateApplicationDialogFragment_
     * fragments.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<UpdateApplicationDialogFragment_.FragmentBuilder_, UpdateApplicationDialogFragment>
    {


        @Override
        public UpdateApplicationDialogFragment build() {
            UpdateApplicationDialogFragment_ fragment_ = new UpdateApplicationDialogFragment_();
            // Only the collected bundle is passed; the fields are filled from it later, in
            // onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        public UpdateApplicationDialogFragment_.FragmentBuilder_ forceShow(boolean forceShow) {
            args.putBoolean(FORCE_SHOW_ARG, forceShow);
            return this;
        }

        public UpdateApplicationDialogFragment_.FragmentBuilder_ updateVersion(String updateVersion) {
            args.putString(UPDATE_VERSION_ARG, updateVersion);
            return this;
        }

        public UpdateApplicationDialogFragment_.FragmentBuilder_ url(String url) {
            args.putString(URL_ARG, url);
            return this;
        }

    }

}
