/*
 * Extends HistoryFragment with view lookup, a per-instance bean map, and saving and restoring of
 * four playlist fields through the instance-state bundle. onCreate installs this fragment's own
 * view-changed notifier, restores state, runs the parent's onCreate and then puts the earlier
 * notifier back. Later, onViewCreated fires that notifier with this fragment. The root view is
 * kept from onCreateView until onDestroyView so that internalFindViewById can search it. Instances
 * come from the nested builder, which attaches its arguments.
 */
package com.zalnelia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.provider.tables.HistoryTable;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressWarnings("ALL")
public final class HistoryFragment_
    extends HistoryFragment
    implements BeanHolder, HasViews
{

    /**
     * Collects listeners registered while it is the current notifier during onCreate, and notifies
     * them once the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must wrap both init_ and super.onCreate so that registrations in that window
        // reach this fragment's notifier. Restoring the previous notifier afterwards keeps any
        // outer notifier working.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings({
        "unchecked"
    })
    public<T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view to search, so this returns
        // null.
        if (contentView_ == null) {
            return ((T) null);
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
        // Clearing the field makes later lookups return null and stops holding the destroyed view
        // tree.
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

    public static HistoryFragment_.FragmentBuilder_ builder() {
        return new HistoryFragment_.FragmentBuilder_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        // Returns null when no bean was stored under that class.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in restoreSavedInstanceState_, so renaming one means changing
        // both places.
        outState.putString("mPlaylistSourceId", mPlaylistSourceId);
        outState.putString("mPlaylistParentId", mPlaylistParentId);
        outState.putBoolean("mPlaylistFromSearch", mPlaylistFromSearch);
        outState.putSerializable("mPlaylistHistoryType", mPlaylistHistoryType);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a first creation there is no bundle, so the fields keep their initial values.
        if (savedInstanceState == null) {
            return ;
        }
        mPlaylistSourceId = savedInstanceState.getString("mPlaylistSourceId");
        mPlaylistParentId = savedInstanceState.getString("mPlaylistParentId");
        mPlaylistFromSearch = savedInstanceState.getBoolean("mPlaylistFromSearch");
        // The value is cast back from Serializable and may be null if none was saved.
        mPlaylistHistoryType = ((HistoryTable.HistoryType) savedInstanceState.getSerializable("mPlaylistHistoryType"));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<HistoryFragment_.FragmentBuilder_, HistoryFragment>
    {


        @Override
        public HistoryFragment build() {
            HistoryFragment_ fragment_ = new HistoryFragment_();
            // args is the builder's argument bundle, attached before the fragment is returned.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
