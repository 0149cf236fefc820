/*
 * Wraps a SimpleExoPlayer so that each player call made here runs on the thread of the given media
 * handler, and exposes it as a MediaController.MediaPlayerControl. The player is built on that
 * thread from the supplied creator. Queries go through getInMediaThread and block the caller until
 * the media thread answers. Commands go through runInMediaThread, which posts them and returns at
 * once unless the caller is already on that thread. Three shared handlers are offered statically:
 * an audio thread, the main looper for video, and a control thread.
 */
package com.zalnelia.components;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.MediaController;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.runnable.ObjRunnable;
import com.zalnelia.runnable.ValueCallable;
import com.zalnelia.utils.Log;

import java.util.concurrent.atomic.AtomicReference;

public class ExoPlayerControl implements MediaController.MediaPlayerControl {

  private static final String TAG = Log.getTag(ExoPlayerControl.class);

  /**
   * Starts a HandlerThread named AudioThread and binds a Handler to its looper.
   */
  private static final SuspendValue<Handler> sAudioMediaHandler = new SuspendValue<>(() -> {
    HandlerThread handlerThread = new HandlerThread("AudioThread");
    handlerThread.start();
    return new Handler(handlerThread.getLooper());
  });

  private static final SuspendValue<Handler> sVideoMediaHandler = new SuspendValue<>(() ->
        new Handler(Looper.getMainLooper()));

  private static final SuspendValue<Handler> sControlHandler = new SuspendValue<>(() -> {
    HandlerThread handlerThread = new HandlerThread("PlayerThread");
    handlerThread.start();
    return new Handler(handlerThread.getLooper());
  });

  private String sourceId;
  /**
   * The creator runs through getInMediaThread, so the player is built on the media thread; if the
   * creator throws, the default null is what get yields.
   */
  private final SuspendValue<SimpleExoPlayer> exoPlayer =
          new SuspendValue<>(() -> getInMediaThread(getExoPlayerCreator(), null));
  private final Handler mediaHandler;
  private final ValueCallable<SimpleExoPlayer> exoPlayerCreator;

  public ExoPlayerControl(ValueCallable<SimpleExoPlayer> exoPlayerCreator,
          Handler mediaHandler) {
    this.exoPlayerCreator = exoPlayerCreator;
    this.mediaHandler = mediaHandler;
  }

  private static Handler getControlHandler() {
    return sControlHandler.get();
  }

  public static Handler getAudioMediaHandler() {
    return sAudioMediaHandler.get();
  }

  public static Handler getVideoMediaHandler() {
    return sVideoMediaHandler.get();
  }

  public Handler getMediaHandler() {
    return mediaHandler;
  }

  /**
   * Runs inline when already on the control looper, so such a runnable runs ahead of tasks already
   * queued there; from any other thread it is queued.
   */
  public static void runInControlThread(final Runnable runnable) {
    if (Looper.myLooper() == getControlHandler().getLooper()) {
      runnable.run();
    } else {
      getControlHandler().post(runnable);
    }
  }

  public void runInMediaThread(final Runnable runnable) {
    if (Looper.myLooper() == getMediaHandler().getLooper()) {
      runnable.run();
    } else {
      getMediaHandler().post(runnable);
    }
  }

  /**
   * On the media thread the callable is called directly, because blocking there would wait on
   * itself forever, and its exceptions then reach the caller. From any other thread, failures are
   * logged and defaultValue is returned; for example, getDuration yields -1 when the player call
   * throws. block has no timeout, so the caller waits as long as the media thread is busy.
   */
  public <V> V getInMediaThread(final ValueCallable<V> callable,
          final V defaultValue) {

    if (Looper.myLooper() == getMediaHandler().getLooper()) {
      return callable.call();
    } else {
      // Blocks the caller until the media thread has produced the value
      ConditionVariable conditionVariable = new ConditionVariable();
      AtomicReference<V> result  = new AtomicReference<>(defaultValue);
      getMediaHandler().post(() -> {
        try {
          result.set(callable.call());
        } catch (Throwable e) {
          Log.e(TAG, e);
        } finally {
          conditionVariable.open();
        }
      });
      conditionVariable.block();
      return result.get();
    }
  }

  public ValueCallable<SimpleExoPlayer> getExoPlayerCreator() {
    return exoPlayerCreator;
  }

  public SimpleExoPlayer getExoPlayer() {
    return exoPlayer.get();
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  @Override
  public boolean canPause() {
    return true;
  }

  @Override
  public boolean canSeekBackward() {
    return true;
  }

  @Override
  public boolean canSeekForward() {
    return true;
  }

  @Override
  public int getAudioSessionId() {
    // Not supported; any caller gets UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public int getBufferPercentage() {
    return getInMediaThread(() -> getExoPlayer().getBufferedPercentage(), 0);
  }

  @Override
  public int getCurrentPosition() {
    // Reports 0 while the duration is unknown (TIME_UNSET) and -1 if the call fails.
    return getInMediaThread(
            () -> getExoPlayer().getDuration() == C.TIME_UNSET ? 0 : (int) getExoPlayer()
                    .getCurrentPosition(), -1);
  }

  /**
   * Reads the values on the media thread and hands the result to the consumer on a background
   * task, so the consumer never runs on the media thread. A negative duration becomes 0, and the
   * position is read only when the duration is above 0, so an unknown duration gives 0 and 0.
   */
  public void requestProgressInfo(ObjRunnable<IMediaPlayer.ProgressInfo> consumer){
    runInMediaThread(() -> Executor.doSafe(() -> {
      ExoPlayer player = getExoPlayer();
      long duration = player.getDuration();
      if(duration < 0) {
        duration = 0;
      }

      long currentPosition = 0;
      if(duration > 0){
        currentPosition = player.getCurrentPosition();
      }

      int bufferedPercentage = player.getBufferedPercentage();
      final IMediaPlayer.ProgressInfo progressInfo = new IMediaPlayer.ProgressInfo();
      progressInfo.duration = duration;
      progressInfo.currentPosition = currentPosition;
      progressInfo.bufferingPercent = bufferedPercentage;
      Executor.runInBackgroundAsync(() -> consumer.run(progressInfo));
    }));
  }

  @Override
  public int getDuration() {
    return getInMediaThread(() -> {
      long duration = getExoPlayer().getDuration();
      return duration == C.TIME_UNSET ? 0 : (int) duration;
    }, -1);
  }

  @Override
  public boolean isPlaying() {
    // Reports the play-when-ready flag, so it stays true while the player buffers.
    return getInMediaThread(() -> getExoPlayer().getPlayWhenReady(), false);
  }

  @Override
  public void start() {
    runInMediaThread(() -> getExoPlayer().setPlayWhenReady(true));
  }

  @Override
  public void pause() {
    runInMediaThread(() -> getExoPlayer().setPlayWhenReady(false));
  }

  @Override
  public void seekTo(int position) {
    runInMediaThread(() -> {
      ExoPlayer player = getExoPlayer();
      // Clamps into [0, duration]: -500 gives 0, and 90000 with a duration of 60000 gives 60000.
      // An unknown duration always seeks to 0. The nested getDuration runs inline because this
      // code is already on the media thread.
      long val = player.getDuration() == C.TIME_UNSET ? 0 :
              Math.min(Math.max(0, position), getDuration());
      Log.i(TAG, "seekTo: ", val);
      player.seekTo(val);
    });
  }

  /**
   * Narrows the position to int before the clamp.
   */
  public void seekTo(long position) {
    seekTo((int)position);
  }

  public void stop() {
    runInMediaThread(() -> getExoPlayer().stop());
  }

  /**
   * Release only stops the player; the same instance is reused by later calls.
   */
  public void release() {
    stop();
  }

  public void prepare(MediaSource mediaSource) {
    // Both flags reset the position and the state, so the new source starts fresh instead of
    // resuming the previous one.
    runInMediaThread(() -> getExoPlayer().prepare(mediaSource, true, true));
  }

  public void setVolume(float volume) {
    runInMediaThread(() -> getExoPlayer().setVolume(volume));
  }
}
