/*
 * Player control panel that inflates buttons, a seek bar and time labels and drives the shared
 * AudioPlayer singleton from them. A player callback is set when the view is built and again on
 * attach, and cleared on detach; each state change repaints the play button, restarts the refresh
 * loop and is passed on to listeners. A REFRESH message calls refreshNow, which redraws time and
 * progress and returns the delay before the next refresh. Completion and errors skip to another
 * track in the last chosen direction, and the player closes once the first failing source fails
 * again.
 */
package com.zalnelia.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnelia.components.AudioPlayer;
import com.zalnelia.components.IMediaPlayer;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.views.ShuffleButton;

@Deprecated
public class MediaPlayerLayout extends FrameLayout {
	private static final String TAG = "MediaPlayerLayout";
	
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private SeekBar mProgress;
	private ImageButton mPauseButton;
	private ImageButton mPrevButton;
	private ImageButton mNextButton;
	private ShuffleButton mShuffleButton;
	private ImageButton mRingtoneButton;

	private boolean mDragging = false;

	/**
	 * Shared by every instance: next and previous set it, completion resets it to true, and
	 * changeTrack reads it to choose which way to skip.
	 */
	private static boolean isDirectionNext = true;

	private static final int REFRESH = 1;
    private static final int QUIT = 2;

	private final AudioPlayer mAudioPlayer = AudioPlayer.getInstance();

	private OnPlayerChangeStateListener mOnPlayerChangeStateListener;
	private OnRingtoneClickListener mOnRingtoneClickListener;

	private OnChangeCursorListener mOnChangeCursorListener;
	private OnChangeTrackListener mOnChangeTrackListener;

	/**
	 * Each thread that asks for the handler gets its own, bound to that thread's looper; a REFRESH
	 * message redraws and schedules the next REFRESH with the delay refreshNow returns, so the
	 * loop runs every 1000 ms, or 500 ms while paused.
	 */
	private ThreadLocal<Handler> mHandler = new ThreadLocal<Handler>() {
		@Override
		protected Handler initialValue() {
			return new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case REFRESH:
						long next = refreshNow();
						queueNextRefresh(next);
						break;
					}
				}
			};
		}

	};
	
	/**
	 * Keeps the original ThreadLocal so onAttachedToWindow can restore mHandler after
	 * onDetachedFromWindow sets it to null.
	 */
	private final ThreadLocal<Handler> mHandlerHolder = mHandler;

	/**
	 * Set on the first error of a run and cleared by completion or by real playback;
	 * mFirstErrorSourceId remembers where the run began.
	 */
	private boolean mErrorChainStarted = false;
	private String mFirstErrorSourceId;

	public MediaPlayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);		
		inflate(context, R.layout.media_player, this);
		
		initPlayer();
		
		mCurrentTime = (TextView) findViewById(R.id.currenttime);
		mTotalTime = (TextView) findViewById(R.id.totaltime);
		mProgress = (SeekBar) findViewById(R.id.progress);

		mPrevButton = (ImageButton) findViewById(R.id.prev);
		mPrevButton.setOnClickListener(v -> previousTrack());

		mNextButton = (ImageButton) findViewById(R.id.next);
		mNextButton.setOnClickListener(v -> nextTrack());

		mPauseButton = (ImageButton) findViewById(R.id.pause);		
		mPauseButton.setOnClickListener(v -> doPauseResume());

		mRingtoneButton = (ImageButton) findViewById(R.id.ringtone);
		mRingtoneButton.setOnClickListener(mRingtoneListener);

		mShuffleButton = (ShuffleButton) findViewById(R.id.shuffle);
		mShuffleButton.setShuffleMode(mAudioPlayer.isShuffleMode());
		mShuffleButton.setOnClickListener(v -> {
			GoogleAnalyticsUtils.getInstance().eventAction("Player - Extended", "Shuffle");
			mAudioPlayer.setShuffleMode(mShuffleButton.isOnShuffleMode());
		});

		mProgress.setOnSeekBarChangeListener(new OnSeekBarChangeListenerImpl());
		mProgress.setOnTouchListener(new ProgressTouchListener());
	}
	
	private void initPlayer() {
		mAudioPlayer.setCallback(new IMediaPlayer.Callback() {
			@Override
			public void onChangeState(IMediaPlayer player, IMediaPlayer.State state) {
				// View updates are posted to the UI thread, while the listeners below are called
				// on whatever thread delivers the callback; queueNextRefresh(1) restarts the
				// refresh loop almost at once.
				Executor.runInUIThreadAsync(() -> {
					setPauseButtonImage();
					refreshNow();
					queueNextRefresh(1);
				});
				if (mOnPlayerChangeStateListener != null) {
					mOnPlayerChangeStateListener.onChangeState(state);
				}
				switch(state) {
				case STATE_PREPARING:
					if (mOnChangeTrackListener != null) {
						mOnChangeTrackListener.trackChanged(mAudioPlayer.getSourceId());
					}
					break;
				case STATE_PLAYBACK_COMPLETED:
					// A finished track clears the error chain and forces forward direction; if
					// neither a next nor a first track can start, doClosePlayer runs.
					mErrorChainStarted = false;
					isDirectionNext = true;
					if (!changeTrack()) {
						doClosePlayer();
					}
					break;
				case STATE_ERROR:
					// Example: A fails, the chain starts at A and playback skips to B; B fails
					// and, as it is not A, playback skips on; when wrapping returns to A and A
					// fails again, the chain ends and the player closes.
					String errorSourceId = mAudioPlayer.getSourceId();
					if (!mErrorChainStarted) {
						mErrorChainStarted = true;
						mFirstErrorSourceId = errorSourceId;
					} else if (TextUtils.equals(mFirstErrorSourceId, errorSourceId)) {
						mErrorChainStarted = false;
						doClosePlayer();
						break;
					}
					if (!changeTrack()) {
						doClosePlayer();
					}
					break;
				default:
					// Other states clear the chain only while really playing, so a preparing state
					// between two failures keeps it.
					if (mAudioPlayer.isPlaying()) {
						mErrorChainStarted = false;
					}
					break;
				}
			}

			@Override
			public void onBufferingUpdate(IMediaPlayer player, int percent) {

			}

			@Override
			public void onError(IMediaPlayer player, int what, int extra) {

			}

			@Override
			public void onPlayerTypeChanged(IMediaPlayer player, PlayerType playerType) {
				
			}
		});
	}
	
	public void openBySourceId(String sourceId) {
		mAudioPlayer.setSourceId(sourceId);
	}

	public void setOnRingtoneClickListener(OnRingtoneClickListener listener) {
		mOnRingtoneClickListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mHandler = mHandlerHolder;
		// The callback was cleared on detach, so it is set again before the first refresh.
		initPlayer();

		setPauseButtonImage();
		queueNextRefresh(refreshNow());

		mediaPlayerReceiver.register();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mediaPlayerReceiver.unregister();
		
		mAudioPlayer.setCallback(null);

		// Pending refreshes are dropped and mHandler becomes null, which makes queueNextRefresh do
		// nothing until the view is attached again.
		mHandler.get().removeMessages(REFRESH);
		mHandler.remove();
		mHandler = null;

		getContext();
	}

	private boolean nextTrack() {
		isDirectionNext = true;
		mAudioPlayer.stop();
		// At the end of the list playback wraps to the first track; false means neither call found
		// a track, which callers treat as the end of playback.
		if (mAudioPlayer.nextTrack() || mAudioPlayer.firstTrack()) {
			mAudioPlayer.start();
			return true;
		}
		return false;
	}

	private boolean previousTrack() {
		isDirectionNext = false;
		mAudioPlayer.stop();
		if (mAudioPlayer.previousTrack() || mAudioPlayer.lastTrack()) {
			mAudioPlayer.start();
			return true;
		}
		return false;
	}

	private void doPauseResume() {
		if (mAudioPlayer.isPlayingOrPreparing()) {
			mAudioPlayer.pause();
		} else {
			mAudioPlayer.startAndShowNotification();
		}		
		refreshNow();
		setPauseButtonImage();
	}

	private void setPauseButtonImage() {
		if (mAudioPlayer.isPlayingOrPreparing()) {
			mPauseButton.setImageResource(R.drawable.pause_);
		} else {
			mPauseButton.setImageResource(R.drawable.play_);
		}
	}

	private void queueNextRefresh(long delay) {
		// A negative delay or a detached view schedules nothing; removing earlier REFRESH messages
		// keeps only one pending, and the message just obtained is not yet queued, so it is not
		// removed.
		if (delay >= 0 && mHandler != null) {
			Message msg = mHandler.get().obtainMessage(REFRESH);
			mHandler.get().removeMessages(REFRESH);
			mHandler.get().sendMessageDelayed(msg, delay);
		}
	}

	private long refreshNow() {		
	    long delay = 1000;
		if (mAudioPlayer == null) {
			return delay;
		}

		// While the user drags the seek bar, onProgressChanged owns the time label and progress is
		// left alone.
		if(!mDragging) {
			// Milliseconds become whole seconds, the seek bar's unit: 185400 ms gives 185, and 40
			// percent buffered gives 185 * 40 / 100 = 74 seconds of secondary progress.
			long total = mAudioPlayer.getDuration() / 1000;
			int bufferTotalSec = 0;
			if (total > 0) {
				bufferTotalSec = (int)total * mAudioPlayer.getBufferingPercent() / 100;
			}

	        if (mAudioPlayer.isPlayerPrepared() && (total > 0)) {
	            long pos = mAudioPlayer.getCurrentPosition() / 1000;

                if (mAudioPlayer.isPlaying() || mAudioPlayer.isPaused()) {
                    mCurrentTime.setText(ConvertUtils.secondsToTime((int)pos));
                } else {
                    mCurrentTime.setText(R.string.file_downloading_progress);
                }


	            mTotalTime.setText(ConvertUtils.secondsToTime((int)total));

                // While paused the refresh runs every 500 ms and flips the current time's
                // visibility, so it blinks once a second.
                if (mAudioPlayer.isPaused()) {
                    delay = 500;
                    mCurrentTime.setVisibility(mCurrentTime.getVisibility() != View.INVISIBLE
                            ? View.INVISIBLE : View.VISIBLE);
                } else {
                    mCurrentTime.setVisibility(View.VISIBLE);
                }

	            mProgress.setMax((int)total);
	            if (mProgress.getProgress() != (int) pos) {
	                mProgress.setProgress((int) pos);
                }

	            mProgress.setSecondaryProgress(bufferTotalSec);

	        } else {
	            // Without a prepared player or a known duration the panel shows the downloading
	            // text, blanks the total and resets the progress.
	            mCurrentTime.setVisibility(View.VISIBLE);
                mCurrentTime.setText(R.string.file_downloading_progress);
	            mTotalTime.setText("");
	            mProgress.setMax(total > 0 ? (int)total : 0);
	            mProgress.setProgress(0);
	            mProgress.setSecondaryProgress(bufferTotalSec);
	        }
		}
	    return delay;
	}

	private boolean changeTrack() {		
		if (isDirectionNext) {
			return nextTrack();
		} else {
			return previousTrack();
		}
	}

	private void doClosePlayer() {

	}

	public void setOnChangeTrackListener(OnChangeTrackListener listener) {
		mOnChangeTrackListener = listener;
	}

	public void setOnChangeCursorListener(OnChangeCursorListener listener) {
		mOnChangeCursorListener = listener;
	}		

	public void setOnPlayerChangeStateListener(OnPlayerChangeStateListener listener) {
		mOnPlayerChangeStateListener = listener;
	}

	public void setRingtoneVisible(boolean visible) {
		mRingtoneButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setShuffleVisible(boolean visible) {
		mShuffleButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setNextButtonVisible(boolean visible) {
		mNextButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPrevButtonVisible(boolean visible) {
		mPrevButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private View.OnClickListener mRingtoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnRingtoneClickListener != null) {
				mOnRingtoneClickListener.onRingtoneClick();
			}
		}
	};

	// Private listeners
	private class OnSeekBarChangeListenerImpl implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags update the label; progress set by refreshNow is ignored here.
			if (fromUser == false) {
				return;
			}

			if (mCurrentTime != null) {
				mCurrentTime.setText(ConvertUtils.secondsToTime(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mDragging = true;		
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mDragging = false;

			// Seconds on the bar become milliseconds for the player, so 74 seeks to 74000, and the
			// refresh loop is restarted at once.
			mAudioPlayer.seekTo(seekBar.getProgress() * 1000);

			queueNextRefresh(0);
		}
	}
	
    private class ProgressTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Stops the parent from intercepting touches from the press until release or cancel,
			// so a drag on the bar is not taken over; returning false lets the seek bar handle the
			// event itself.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mProgress.getParent().requestDisallowInterceptTouchEvent(true);
			} else if ((event.getAction() == MotionEvent.ACTION_CANCEL)
					|| (event.getAction() == MotionEvent.ACTION_UP)) {
				mProgress.getParent().requestDisallowInterceptTouchEvent(false);
			}
			return false;
		}
    }
	
	// Interfaces

	public interface OnPlayerChangeStateListener {
		void onChangeState(IMediaPlayer.State state);
	}
	
	public interface OnChangeTrackListener {
		void trackChanged(String source_id);
	}

	public interface OnChangeCursorListener {
		ContentsCursor getCursor();
		Uri getUri();
	}
		

	public interface OnRingtoneClickListener {
		void onRingtoneClick();
	}
	
	/**
	 * Refreshes on each broadcast it receives; registered on attach and unregistered on detach.
	 */
	private final MediaPlayerService.MediaPlayerReceiver mediaPlayerReceiver = new MediaPlayerService.MediaPlayerReceiver(
			(context, intent) -> {
				refreshNow();
			});
}
