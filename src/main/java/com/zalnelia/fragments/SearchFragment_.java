/*
 * Extends SearchFragment with view lookup, a bean map and persistence of its search state.
 * onCreate installs this fragment's OnViewChangedNotifier as the current one, restores the saved
 * search fields before the parent's onCreate runs, and then reinstates the previous notifier.
 * onViewCreated notifies the registered listeners. onSaveInstanceState and
 * restoreSavedInstanceState_ must use the same five keys, or restored fields come back null or
 * zero. FragmentBuilder_ creates instances of this class with the builder's arguments.
 */
package com.zalnelia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchFragment_
    extends com.zalnelia.fragments.SearchFragment
    implements HasViews, BeanHolder
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Map<Class<?> ,Object> beans_ = new HashMap<Class<?>,Object>();

    public SearchFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Listeners registered while the parent creates itself attach to this fragment's notifier,
        // and the old notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs first so the parent's onCreate already sees the query, folder and offsets from
        // before recreation.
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
        // Null before onCreateView and after onDestroyView, when no root view is held.
        if (contentView_ == null) {
            return null;
        }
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

    private void init_(Bundle savedInstanceState) {
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SearchFragment_.FragmentBuilder_ builder() {
        return new SearchFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        // Lookup is by exact class key, and absent classes give null.
        return ((T) beans_.get(beanClass));
    }

    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each field saved here is read back in restoreSavedInstanceState_ under the same key.
        outState.putString("searchQuery", searchQuery);
        outState.putStringArrayList("searchParentIds", searchParentIds);
        outState.putInt("lastLoadingOffset", lastLoadingOffset);
        // The positions map is stored as a Serializable and cast back to HashMap on restore.
        outState.putSerializable("savedPositionsIds", savedPositionsIds);
        outState.putString("currentFolderId", currentFolderId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a first creation there is nothing to restore, and the fields keep their initial
        // values.
        if (savedInstanceState == null) {
            return ;
        }
        searchQuery = savedInstanceState.getString("searchQuery");
        searchParentIds = savedInstanceState.getStringArrayList("searchParentIds");
        // getInt gives 0 when the key is missing.
        lastLoadingOffset = savedInstanceState.getInt("lastLoadingOffset");
        savedPositionsIds = ((HashMap<String, Integer> ) savedInstanceState.getSerializable("savedPositionsIds"));
        currentFolderId = savedInstanceState.getString("currentFolderId");
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SearchFragment_.FragmentBuilder_, SearchFragment>
    {

        @Override
        public SearchFragment build() {
            SearchFragment_ fragment_ = new SearchFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
