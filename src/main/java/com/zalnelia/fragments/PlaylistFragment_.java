/*
 * Extends PlaylistFragment with view lookup, a per-fragment bean map and an event bus hook. During
 * onCreate it installs its own OnViewChangedNotifier as the current one, so listeners registered
 * while the parent initializes attach to it, and then it restores the previous notifier. After
 * onViewCreated it tells those listeners that the views exist. contentView_ holds the root view
 * between onCreateView and onDestroyView, and internalFindViewById searches inside it.
 * FragmentBuilder_ creates instances of this class that carry the builder's arguments.
 */
package com.zalnelia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.zalnelia.bus.events.PlaylistChangedEvent;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlaylistFragment_
    extends com.zalnelia.fragments.PlaylistFragment
    implements HasViews, BeanHolder
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Map<Class<?> ,Object> beans_ = new HashMap<Class<?>,Object>();

    public PlaylistFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaces; putting that one back afterwards
        // stops this fragment's notifier from staying the current one once onCreate ends.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_((savedInstanceState));
        super.onCreate((savedInstanceState));
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * @param resId
     *     The resource id of a child View to retrieve
     * @return The view if found or null otherwise
     */
    @Override
    public <T extends View> T internalFindViewById(int resId) {
        // Before onCreateView or after onDestroyView there is no root view, so every lookup
        // returns null.
        if (contentView_ == null) {
            return null;
        }
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // where the result is used.
        return ((T) contentView_.findViewById(resId));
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static PlaylistFragment_.FragmentBuilder_ builder() {
        return new PlaylistFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        // Lookup is by exact class key, and a class that was never put returns null.
        return ((T) beans_.get(beanClass));
    }

    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Subscribe
    public void onPlaylistChanged(PlaylistChangedEvent e) {
        super.onPlaylistChanged(e);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PlaylistFragment_.FragmentBuilder_, PlaylistFragment>
    {

        @Override
        public PlaylistFragment build() {
            PlaylistFragment_ fragment_ = new PlaylistFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
