/*
 * Supplies a single shared player built on the application context, with the audio manager and URL
 * resolver filled in by init_(). Error reports are posted to the UI thread. pause,
 * updateCurrentFrame, seekTo, start and open become BackgroundExecutor tasks under the serial
 * "video_player", so they run one after another off the caller's thread, and each call returns
 * before its work is done.
 */
package com.zalnelia.components;

import android.content.Context;
import android.media.AudioManager;

import com.zalnelia.cache.PreviewUrlResolver_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VideoPlayer_ extends VideoPlayer {

	private Context context;
	private Object rootFragment;

	/**
	 * Created on the first getInstance_ call and returned unchanged afterward.
	 */
	private static VideoPlayer_ instance;

	private VideoPlayer_(Context context) {
		this.context = context;
	}

	private VideoPlayer_(Context context, Object rootFragment) {
		this.context = context;
		this.rootFragment = rootFragment;
	}

	public static VideoPlayer_ getInstance_(Context context) {
		if (instance == null) {
			// The view-change notifier is removed while the instance is built and put back
			// afterward.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
					.replaceNotifier(null);
			// Stores the application context, not the one passed in, so the instance is not tied
			// to the caller's lifetime.
			instance = new VideoPlayer_(context.getApplicationContext());
			instance.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance;
	}

	private void init_() {
		audioManager = (AudioManager) context.getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
		previewUrlResolver = PreviewUrlResolver_.getInstance_(context);
		rootContext = context;
	}

	@Override
	protected void onError(final int what, final int extra) {
		// Runs the callback on the UI thread with no delay.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				VideoPlayer_.super.onError(what, extra);
			}
		}, 0L);
	}

	public void pause() {
		// Errors thrown on the executor thread are passed to the default uncaught-exception
		// handler rather than left inside the task.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L,
				"video_player") {
			@Override
			public void execute() {
				try {
					VideoPlayer_.super.pause();
				} catch (Throwable throwable) {
					Thread.getDefaultUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(),
									throwable);
				}
			}
		});
	}

	public void updateCurrentFrame() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L,
				"video_player") {
			@Override
			public void execute() {
				try {
					VideoPlayer_.super.updateCurrentFrame();
				} catch (Throwable throwable) {
					Thread.getDefaultUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(),
									throwable);
				}
			}
		});
	}

	/**
	 * When paused, the base seekTo calls updateCurrentFrame, which here queues a further task that
	 * runs after this one on the same serial.
	 */
	public void seekTo(final long msec) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L,
				"video_player") {
			@Override
			public void execute() {
				try {
					VideoPlayer_.super.seekTo(msec);
				} catch (Throwable throwable) {
					Thread.getDefaultUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(),
									throwable);
				}
			}
		});
	}

	public void start() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L,
				"video_player") {
			@Override
			public void execute() {
				try {
					VideoPlayer_.super.start();
				} catch (Throwable throwable) {
					Thread.getDefaultUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(),
									throwable);
				}
			}
		});
	}

	/**
	 * Both setDataSource() and load() reach this, so resolving and preparing also start on the
	 * executor thread.
	 */
	protected void open() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L,
				"video_player") {
			@Override
			public void execute() {
				try {
					VideoPlayer_.super.open();
				} catch (Throwable throwable) {
					Thread.getDefaultUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(),
									throwable);
				}
			}
		});
	}

}
