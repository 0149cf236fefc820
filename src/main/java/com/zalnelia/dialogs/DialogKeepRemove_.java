/*
 * Subclass of DialogKeepRemove that fills its widget fields through the AndroidAnnotations
 * view-notification API. onCreate registers this fragment with its own notifier, and onCreateView
 * keeps the inflated root. onViewCreated fires the notifier, which calls onViewChanged to look up
 * the six widgets and then run onInitViews. onDestroyView clears the root and every widget
 * reference, so a later view is bound afresh.
 */
package com.zalnelia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnelia.components.material_widgets.RadioButton;
import com.zalnelia.lib.baseapp.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DialogKeepRemove_
    extends DialogKeepRemove
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is swapped in only around init_, so the registration lands on this
        // instance's notifier. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null until onCreateView stores the root, and again after onDestroyView clears
        // it.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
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
        radioAsk = null;
        radioKeep = null;
        radioRemove = null;
        txtAsk = null;
        txtKeep = null;
        txtRemove = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the layout is in place. This call is what triggers onViewChanged
        // and, through it, onInitViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DialogKeepRemove_.FragmentBuilder_ builder() {
        return new DialogKeepRemove_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> clazz) {
        // Beans are kept per class in a plain map, so a later putBean for the same class replaces
        // the earlier bean.
        return ((T) beans_ .get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_ .put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each ID must exist in fragment_dialog_keep_remove. A missing ID yields null, and
        // onInitViews then throws on that widget.
        radioAsk = ((RadioButton) hasViews.internalFindViewById(R.id.radioAsk));
        radioKeep = ((RadioButton) hasViews.internalFindViewById(R.id.radioKeep));
        radioRemove = ((RadioButton) hasViews.internalFindViewById(R.id.radioRemove));
        txtAsk = ((TextView) hasViews.internalFindViewById(R.id.txtAsk));
        txtKeep = ((TextView) hasViews.internalFindViewById(R.id.txtKeep));
        txtRemove = ((TextView) hasViews.internalFindViewById(R.id.txtRemove));
        onInitViews();
    }

    /**
     * Alternative to newInstance. build hands the builder's argument bundle to a new instance, and
     * onCreate reads the request code and action type from it, each defaulting to 0 when absent.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<DialogKeepRemove_.FragmentBuilder_, DialogKeepRemove>
    {


        @Override
        public DialogKeepRemove build() {
            DialogKeepRemove_ fragment_ = new DialogKeepRemove_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
