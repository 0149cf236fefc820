/*
 * Subclass that inflates the view_virus_bar layout into itself once, finds each child view by id,
 * stores it in the parent's fields and then calls onInit. The static build methods call
 * onFinishInflate themselves, and the alreadyInflated_ flag keeps a second call from inflating
 * twice. Owner updates are handed to the UI thread executor instead of running on the caller's
 * thread.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnelia.client.CloudUser;
import com.zalnelia.lib.baseapp.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VirusBarView_ extends VirusBarView implements HasViews, OnViewChangedListener {

	/**
	 * Guards against inflating the layout more than once when both a build method and the
	 * framework call onFinishInflate.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public VirusBarView_(Context context) {
		super(context);
		init_();
	}

	public VirusBarView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public VirusBarView_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_();
	}

	/**
	 * Creating the view in code never triggers onFinishInflate, so it is called here to inflate
	 * and bind before returning.
	 */
	public static VirusBarView build(Context context) {
		VirusBarView_ instance_ = new VirusBarView_(context);
		instance_.onFinishInflate();
		return instance_;
	}

	@Override
	public void onFinishInflate() {
		// Notifying after inflation triggers onViewChanged, which binds the views and runs onInit,
		// before the parent's onFinishInflate.
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.view_virus_bar, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// Swaps in this instance's own notifier just long enough to register this view as its
		// listener, then puts the previous notifier back.
		OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier_);
	}

	/* (non-Javadoc)
	 * @see org.androidannotations.api.view.HasViews#internalFindViewById(int)
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	public static VirusBarView build(Context context, AttributeSet attrs) {
		VirusBarView_ instance_ = new VirusBarView_(context, attrs);
		instance_.onFinishInflate();
		return instance_;
	}

	public static VirusBarView build(Context context, AttributeSet attrs, int defStyle) {
		VirusBarView_ instance_ = new VirusBarView_(context, attrs, defStyle);
		instance_.onFinishInflate();
		return instance_;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each lookup fills a field declared in VirusBarView; onInit comes last because it writes
		// to all of them.
		topLine = hasViews.internalFindViewById(R.id.topLine);
		layoutVirus = hasViews.internalFindViewById(R.id.layoutVirus);
		layoutVirus2 = hasViews.internalFindViewById(R.id.layoutVirus2);
		imgVirusState = hasViews.internalFindViewById(R.id.imgVirusState);
		imgVirusState2 = hasViews.internalFindViewById(R.id.imgVirusState2);
		textVirusState = hasViews.internalFindViewById(R.id.textVirusState);
		textVirusState2 = hasViews.internalFindViewById(R.id.textVirusState2);
		layoutOwner = hasViews.internalFindViewById(R.id.layoutOwner);
		textAction = hasViews.internalFindViewById(R.id.textAction);
		textOwnerName = hasViews.internalFindViewById(R.id.textOwnerName);
		onInit();
	}

	@Override
	protected void updateOwnerUI(final CloudUser fileOwner, final boolean animated) {
		// Runs the parent's update through the UI thread executor with no delay, so the views are
		// changed there rather than on the calling thread.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				VirusBarView_.super.updateOwnerUI(fileOwner, animated);
			}
		}, 0L);
	}

}
