/*
 * Subclass of ListDevicesDialog that ListDevicesDialog.show creates through its builder. It
 * injects the PlayerController before the base onCreate runs, keeps a bean map and the content
 * view for view lookups, and routes every refreshDevices call through the UI thread executor.
 */
package com.zalnelia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.components.PlayerController_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ListDevicesDialog_
    extends ListDevicesDialog
    implements BeanHolder, HasViews
{

    /**
     * Made the current notifier only for the span of onCreate, then told of the view in
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ has to run before super.onCreate, because the base onCreate reads
        // playerController.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no view to search, so lookups
        // return null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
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
        // Takes the controller instance for the hosting activity.
        playerController = PlayerController_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ListDevicesDialog_.FragmentBuilder_ builder() {
        return new ListDevicesDialog_.FragmentBuilder_();
    }

    @Override
    public <T >T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T >void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void refreshDevices() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ListDevicesDialog_.super.refreshDevices();
            }

        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ListDevicesDialog_.FragmentBuilder_ , ListDevicesDialog>
    {


        @Override
        public ListDevicesDialog build() {
            // Always builds this subclass and attaches the builder's arguments; show relies on
            // this when it casts the result.
            ListDevicesDialog_ fragment_ = new ListDevicesDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
