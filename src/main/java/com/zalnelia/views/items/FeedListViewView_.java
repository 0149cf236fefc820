/*
 * AndroidAnnotations subclass of FeedListViewView that injects the analytics helper and provides
 * view lookup for the annotation runtime. Each constructor calls init_ after the superclass has
 * inflated and wired the layout. The static build methods also call onFinishInflate, which the
 * framework invokes on its own only when the view comes from XML, so views created in code should
 * go through build.
 */
package com.zalnelia.views.items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zalnelia.utils.GoogleAnalyticsUtils_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

@Deprecated
public final class FeedListViewView_ extends FeedListViewView
		implements HasViews {

	/**
	 * Guards onFinishInflate so that anything registered with the notifier is told about the views
	 * only once, even if the method runs again.
	 */
	private boolean alreadyInflated_ = false;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public FeedListViewView_(Context context) {
		super(context);
		init_();
	}

	public FeedListViewView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public FeedListViewView_(Context context, AttributeSet attrs,
                             int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init_();
	}

	public static FeedListViewView build(Context context) {
		FeedListViewView_ instance_ = new FeedListViewView_(context);
		instance_.onFinishInflate();
		return instance_;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	/**
	 * Installs this view's notifier while the helper is fetched, so any view-change registrations
	 * made during that call attach here, then puts the previous notifier back.
	 */
	private void init_() {
		OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		mGoogleAnalyticsUtils = GoogleAnalyticsUtils_.getInstance_(getContext());
		OnViewChangedNotifier.replaceNotifier(previousNotifier_);
	}

	/**
	 * The unchecked cast leaves type safety to the caller: asking for the wrong view type fails
	 * with ClassCastException where the result is used.
	 */
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	public static FeedListViewView build(Context context,
                                         AttributeSet attrs) {
		FeedListViewView_ instance_ = new FeedListViewView_(context, attrs);
		instance_.onFinishInflate();
		return instance_;
	}

	public static FeedListViewView build(Context context,
                                         AttributeSet attrs, int defStyleAttr) {
		FeedListViewView_ instance_ = new FeedListViewView_(context, attrs,
				defStyleAttr);
		instance_.onFinishInflate();
		return instance_;
	}

}
