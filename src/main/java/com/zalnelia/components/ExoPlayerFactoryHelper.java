/*
 * Builds ExoPlayer instances and progressive media sources from factories held in static
 * SuspendValue fields. Media data is read through a DefaultDataSourceFactory that wraps an HTTP
 * factory, whose user agent is built from the app name. StreamLoadControl is a LoadControl that
 * keeps loading without limit, starts playback as soon as asked, and keeps no back buffer.
 */
package com.zalnelia.components;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.AppContextWrapper;

public class ExoPlayerFactoryHelper {

  /**
   * Util.getUserAgent combines the app_name string resource with the platform details; null means
   * no transfer listener.
   */
  private static final SuspendValue<DefaultHttpDataSourceFactory> defaultHttpDataSourceFactory =
          new SuspendValue<>(() ->
                  new DefaultHttpDataSourceFactory(
                          Util.getUserAgent(AppContextWrapper.getAppContext(),
                                  AppContextWrapper.getAppContext().getString(R.string.app_name)),
                          null));

  private static final SuspendValue<DefaultDataSourceFactory> defaultDataSourceFactory =
          new SuspendValue<>(() -> new DefaultDataSourceFactory(AppContextWrapper.getAppContext(),
                  null, defaultHttpDataSourceFactory.get()));

  private static final SuspendValue<ExtractorsFactory> extractorsFactory =
          new SuspendValue<>(DefaultExtractorsFactory::new);

  private static final SuspendValue<RenderersFactory> renderersFactory =
          new SuspendValue<>(() -> new DefaultRenderersFactory(AppContextWrapper.getAppContext()));

  private static final SuspendValue<TrackSelector> trackSelector =
          new SuspendValue<>(DefaultTrackSelector::new);

  /**
   * The given looper becomes the player's application looper, so the player must then be used from
   * that looper's thread.
   */
  public static SimpleExoPlayer createPlayer(LoadControl loadControl,
          Looper eventLooper) {
    return new SimpleExoPlayer.Builder(AppContextWrapper.getAppContext(), renderersFactory.get())
            .setTrackSelector(trackSelector.get())
            .setLoadControl(loadControl)
            .setLooper(eventLooper).build();
  }

  /**
   * ProgressiveMediaSource handles single-file formats read by the extractors, not adaptive
   * manifests.
   */
  public static MediaSource buildMediaSource(Uri uri) {
    return new ProgressiveMediaSource
            .Factory(defaultDataSourceFactory.get())
            .setExtractorsFactory(extractorsFactory.get()).createMediaSource(uri);
  }

  /**
   * Decides only how buffering proceeds; its allocator is the single shared state and is cleared
   * on stop and release.
   */
  public static class StreamLoadControl implements LoadControl {

    /**
     * trimOnReset is true, and the allocator hands out 65536-byte segments.
     */
    private final SuspendValue<DefaultAllocator> allocator =
            new SuspendValue<>(() -> new DefaultAllocator(true, 65536));

    @Override
    public void onPrepared() {

    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroupArray,
            ExoTrackSelection[] trackSelections) {

    }

    @Override
    public void onStopped() {
      reset();
    }

    @Override
    public void onReleased() {
      reset();
    }

    @Override
    public Allocator getAllocator() {
      return allocator.get();
    }

    @Override
    public long getBackBufferDurationUs() {
      // No back buffer is kept, so seeking backwards reloads data.
      return 0;
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
      return false;
    }

    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferDurationUs,
            float playbackSpeed) {
      // Loading never pauses on this control's account, whatever the buffered duration.
      return true;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed,
            boolean rebuffering, long targetLiveOffsetUs) {
      // Playback starts as soon as the renderers are ready; a subclass may ask for a buffer
      // first.
      return true;
    }

    /**
     * Passes DefaultAllocator's own reset to SuspendValue.reset; onStopped and onReleased both
     * reach here.
     */
    public void reset() {
      allocator.reset(DefaultAllocator::reset);
    }

  }
}
