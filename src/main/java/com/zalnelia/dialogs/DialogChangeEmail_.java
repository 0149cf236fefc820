/*
 * onCreate installs this fragment's own notifier while init_ registers the fragment as its
 * listener, and then puts the previous notifier back. onCreateView keeps the inflated view so
 * internalFindViewById can search it; onViewCreated then notifies, which runs onViewChanged, and
 * onDestroyView clears the view and the bound fields. The builder creates this subclass, so these
 * hooks run in place of the plain dialog.
 */
package com.zalnelia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.zalnelia.lib.baseapp.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the email field, the two buttons and the header into DialogChangeEmail once the view
 * exists, then calls onInitViews.
 */
public final class DialogChangeEmail_
        extends DialogChangeEmail
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier in force; init_ registers with whichever is
        // current, so the swap must come before init_ and be undone after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView or after onDestroyView, so a lookup then leaves the bound
        // fields null.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view and the widgets lets them be collected while the fragment lives on;
        // onViewChanged binds them again when a new view is made.
        contentView_ = null;
        editEmail = null;
        buttonChange = null;
        buttonCancel = null;
        textHeader = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields are bound only after super.onViewCreated returns, and onInitViews runs only
        // once all four are set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanClass) {
        // A class never put here gives null.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        editEmail = (MaterialEditText) hasViews.internalFindViewById(R.id.editEmail);
        buttonChange = (Button) hasViews.internalFindViewById(R.id.buttonChange);
        buttonCancel = (Button) hasViews.internalFindViewById(R.id.buttonCancel);
        textHeader = (TextView) hasViews.internalFindViewById(R.id.textHeader);
        onInitViews();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, DialogChangeEmail> {

        @Override
        public DialogChangeEmail build() {
            // The builder hands back the subclass, so the arguments gathered on the builder reach
            // the fragment through setArguments.
            DialogChangeEmail_ fragment_ = new DialogChangeEmail_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
