/*
 * Subclass of SettingsActivityFragment that fills in its injected fields and views. In onCreate it
 * installs its own notifier, registers itself as the listener, fetches the analytics and
 * app-properties singletons, and restores selectedItemId. After the base view exists, the notifier
 * calls onViewChanged, which looks up the two settings buttons, wires their clicks, builds items
 * and calls onInitViews. onDestroyView drops every view reference, and the nested builder creates
 * instances with arguments attached.
 */
package com.zalnelia.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.controllers.AppPropsController_;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.GoogleAnalyticsUtils_;
import com.zalnelia.views.SettingsButtonView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsActivityFragment_ extends SettingsActivityFragment
		implements BeanHolder, HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	/**
	 * The contentView_ will be null until
	 * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} is called.
	 */
	private View contentView_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swapping in this fragment's notifier makes the listener registration in init_ attach
		// here; the previous notifier is put back once super.onCreate returns.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		// init_ runs before super.onCreate, so the injected singletons and the restored
		// selectedItemId are already set when the base onCreate runs.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T internalFindViewById(int id) {
		// Yields null before onCreateView and after onDestroyView, because contentView_ is null in
		// both windows.
		return (contentView_ == null) ? null : (T) contentView_
				.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps the view the base class created so internalFindViewById has something to search.
		this.contentView_ = super.onCreateView(inflater, container,
				savedInstanceState);
		return this.contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing these references after the view is destroyed lets the old hierarchy be released
		// while the fragment instance itself stays alive.
		contentView_ = null;
		changeSettingsView = null;
		aboutView = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		googleAnalyticsUtils = GoogleAnalyticsUtils_.getInstance_(getActivity());
		mAppPropsController = AppPropsController_.getInstance_(getActivity());
		restoreSavedInstanceState_(savedInstanceState);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fires onViewChanged for this fragment after the base class has handled the new view.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	/**
	 * Keyed by class: getBean returns null for a class never stored, and a second putBean with the
	 * same class replaces the first.
	 */
	private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

	@SuppressWarnings("unchecked")
	public <T> T getBean(Class<T> beanClass) {
		return (T) beans_.get(beanClass);
	}

	public <T> void putBean(Class<T> beanClass, T bean) {
		beans_.put(beanClass, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Either lookup is null if the layout lacks that id; a null view gets no listener and is
		// left out of items.
		changeSettingsView = (SettingsButtonView) hasViews
				.internalFindViewById(R.id.changeSettingsView);
		aboutView = (SettingsButtonView) hasViews
				.internalFindViewById(R.id.aboutView);
		// Order is changeSettingsView, then aboutView; with both found, items holds 2 entries.
		ArrayList<SettingsButtonView> list = new ArrayList<>();
		if(changeSettingsView != null) {
			list.add(changeSettingsView);
			changeSettingsView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					changeSettingsViewClicked(view);
				}
			});
		}
		if(aboutView != null) {
			list.add(aboutView);
			aboutView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					aboutViewClicked(view);
				}
			});
		}
		items = list;
		// Runs only after items and both click listeners are in place.
		onInitViews();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in restoreSavedInstanceState_.
		outState.putInt("selectedItemId", this.selectedItemId);
	}

	private void restoreSavedInstanceState_(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		// getInt gives 0 if the key is absent.
		this.selectedItemId = savedInstanceState.getInt("selectedItemId");
	}

	public static class FragmentBuilder_ extends
			FragmentBuilder<FragmentBuilder_, SettingsActivityFragment> {

		@Override
		public SettingsActivityFragment build() {
			// Creates the subclass rather than the base type so the injection above takes place.
			SettingsActivityFragment fragment_ = new SettingsActivityFragment_();
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}
