/*
 * Subclass that injects the permission dispatcher and binds the avatar dialog's views. A
 * per-fragment notifier is made current while onCreate registers this fragment as its view
 * listener. When the view is created the notifier calls onViewChanged, which looks up the three
 * option views by id and then runs onInitViews. View references are dropped in onDestroyView, and
 * a bean map plus a builder fulfil the annotation library's interfaces.
 */
package com.zalnelia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.permissions.PermissionDispatcher_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DialogChangeAvatar_
        extends DialogChangeAvatar
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Owned by this fragment, so view-change callbacks reach only this fragment's listener.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one so the registration in init_ lands on it,
        // then restores the previous notifier so other components are unaffected. init_ runs
        // before super.onCreate, so permissionDispatcher is ready before the base class reads its
        // arguments.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null before onCreateView and after onDestroyView, when no root view is held.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the root view the base class inflated so internalFindViewById can search it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    /**
     * Clears the root and the three view fields after the base teardown so the fragment keeps no
     * references to a destroyed view hierarchy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        photoTake = null;
        photoGallery = null;
        photoRemove = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity() is available here because onCreate runs after the fragment is attached.
        permissionDispatcher = PermissionDispatcher_.getInstance_(getActivity());
    }

    /**
     * After the base call, notifies listeners that the view exists, which leads to onViewChanged
     * and so onInitViews.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Alternative to newInstance; the builder's Bundle becomes the fragment's arguments.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Beans are keyed by class, so putting a second bean of the same class replaces the first.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Looks up the three option views in the held root and then runs onInitViews; an id missing
     * from the layout leaves its field null and makes onInitViews throw NullPointerException.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        photoTake = hasViews.internalFindViewById(R.id.photoTake);
        photoGallery = hasViews.internalFindViewById(R.id.photoGallery);
        photoRemove = hasViews.internalFindViewById(R.id.photoRemove);
        onInitViews();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, DialogChangeAvatar> {

        @Override
        public DialogChangeAvatar build() {
            DialogChangeAvatar_ fragment_ = new DialogChangeAvatar_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
