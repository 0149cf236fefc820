/*
 * Subclass of SearchMyFilesFragment, built on AndroidAnnotations, that keeps five search and
 * navigation fields across state saves and tracks the inflated content view for view lookups.
 * onCreate restores the saved fields before the superclass runs. onCreateView stores the root
 * view, and onViewCreated then notifies any registered view listeners. The builder creates this
 * subclass and passes it the builder's arguments. Beans are kept in a map with one entry per
 * class.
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

public final class SearchMyFilesFragment_
    extends SearchMyFilesFragment
    implements BeanHolder, HasViews
{

    /**
     * Becomes the current notifier during onCreate, so view listeners registered then attach here;
     * it fires in onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object> ();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is put back afterwards, so other components created later do not
        // register with this fragment.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the superclass already sees the restored fields.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The view is null before onCreateView and after onDestroyView, so lookups then return
        // null instead of failing.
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
        // Dropping the reference stops lookups from reaching the destroyed view and stops the
        // fragment from holding on to it.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass, so listeners see a fully set-up view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SearchMyFilesFragment_.FragmentBuilder_ builder() {
        return new SearchMyFilesFragment_.FragmentBuilder_();
    }

    @Override
    public <T extends Object> T getBean(Class<T> beanClass) {
        // Returns null when no bean was stored for the class; a second putBean for the same class
        // replaces the first.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T extends Object> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreSavedInstanceState_.
        outState.putString("searchQuery", searchQuery);
        outState.putStringArrayList("searchParentIds", searchParentIds);
        outState.putInt("lastLoadingOffset", lastLoadingOffset);
        outState.putSerializable("savedPositionsIds", savedPositionsIds);
        outState.putString("currentFolderId", currentFolderId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On first creation there is no bundle, so the fields keep their defaults.
        if (savedInstanceState == null) {
            return ;
        }
        searchQuery = (savedInstanceState.getString("searchQuery"));
        searchParentIds = savedInstanceState.getStringArrayList("searchParentIds");
        // A missing key reads as 0.
        lastLoadingOffset = savedInstanceState.getInt("lastLoadingOffset");
        savedPositionsIds = ((HashMap) savedInstanceState.getSerializable("savedPositionsIds"));
        currentFolderId = (savedInstanceState.getString("currentFolderId"));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SearchMyFilesFragment_.FragmentBuilder_, SearchMyFilesFragment>
    {


        @Override
        public SearchMyFilesFragment build() {
            SearchMyFilesFragment_ fragment_ = new SearchMyFilesFragment_();
            // The builder's argument bundle becomes the fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
