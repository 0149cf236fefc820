/*
 * Drives the mini-player bar at the bottom of a screen, which slides up into a full PlayerLayout.
 * The view holds no playback state of its own. It reads the shared AudioPlayer whenever a media
 * broadcast, an Otto bus event, a click or the polling RefreshThread asks for a refresh, then
 * redraws the title, artist, blurred thumbnail, play and favourite icons and progress. The
 * SlidingPanel state decides what is shown: collapsed shows the bar, expanded shows PlayerLayout,
 * and the two crossfade in between. Only one of the two progress pollers runs at a time, this
 * view's in the bar or the layout's time thread. Player queries run on Executor background tasks
 * and view changes are posted back to the UI thread. Receivers and bus registration are added in
 * onAttachedToWindow and removed in onDetachedFromWindow.
 */
package com.zalnelia.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zalnelia.R;
import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.animations.AnimationUtils;
import com.zalnelia.app.TipsActivity;
import com.zalnelia.app.tips.LikedTipsController;
import com.zalnelia.bus.BottomPlayerFavEvent;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.cache.CacheEntityInfo;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.cache.ThumbnailDownloader;
import com.zalnelia.cache.ThumbnailDownloader.ThumbnailInfo;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.components.SnackBarManager;
import com.zalnelia.controllers.IBottomPlayer;
import com.zalnelia.controllers.liked.LikeFileController;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.MediaPlayerService;
import com.zalnelia.core.MediaProxyService;
import com.zalnelia.core.PlayerType;
import com.zalnelia.dialogs.ListDevicesDialog;
import com.zalnelia.executor.Executor;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.runnable.RunnableOnActivity;
import com.zalnelia.utils.BackgroundTransformation;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils_;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.LineProgressBar;
import com.zalnelia.views.suggestions.SlidingPanel;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * isExpanded serves the tips screen's expandable contract; update, onBackPressed and
 * updateFavouriteState are the other overrides that callers use to drive the bar from outside.
 */
public class BottomPlayerView extends FrameLayout
    implements TipsActivity.IExpandable, IBottomPlayer
{
    private static final String TAG = "BottomPlayerView";

    private static final int BLUR_RADIUS_DEFAULT = 25;
    /**
     * Blur radius passed to BackgroundTransformation in both branches of updateThumbnail.
     */
    private static final int BLUR_RADIUS = 7;

    private SlidingPanel slidingPanel;
    private PlayerLayout playerLayout;
    private View playerBar;

    private LineProgressBar playerProgress;

    private ImageView backgroundImageViewBar;
    private ImageButton playButtonBar;
    private ImageView playerFav;
    private TextView textTrackTitle;
    private TextView textTrackArtist;

    private View more;
    private AudioPlayer audioPlayer;

    /**
     * Source id of the track the bar currently shows. It is compared with the player's source id
     * to detect a track change, and it stays null until initUI stores the first valid track.
     */
    private String mSourceId = null;
    /**
     * Set by updateThumbnail and cleared by resetThumbnail. A non-null value means the thumbnail
     * lookup for the shown track is done, so doUpdatePlayingUI skips it.
     */
    private ThumbnailDownloader.ThumbnailInfo largeThumbnailInfo = null;
    /**
     * Blurred cache entry last handed to Picasso. updateThumbnail skips reloading when the new
     * entry equals it.
     */
    private CacheEntityInfo cacheThumbnailInfo = null;
    /**
     * Stored together with mSourceId in initUI and used by loadThumbnail and by the unblurred
     * thumbnail branch.
     */
    private CacheType mCacheType;

    /**
     * Each player broadcast triggers a throttled bar refresh plus a refresh of the expanded
     * layout's data, and then decides on a background thread whether polling should run.
     */
    private final MediaPlayerService.MediaPlayerReceiver mediaPlayerReceiver =
        new MediaPlayerService.MediaPlayerReceiver(
            new MediaPlayerService.IMediaPlayerReceiverCallback() {

                @Override
                public void onReceive(Context context, Intent intent)
                {
                    refreshUI();
                    playerLayout.refreshData();

                    // startRefreshThread still checks visibility and panel state itself, so this
                    // start request does nothing while the panel is expanded, unless the player is
                    // preparing.
                    Executor.runInBackgroundAsync((Runnable)() -> {
                        if (audioPlayer.isPlayingOrPreparing()) {
                            startRefreshThread();
                        } else {
                            stopRefreshThread();
                        }
                    });
                }
            });

    /**
     * Registered for "action_update_suggestions"; it refreshes only the expanded layout, not the
     * bar.
     */
    private final BroadcastReceiver suggestionUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            playerLayout.refreshData();
        }
    };

    /**
     * Toggles playback on a background thread because it calls into the player. Pausing stops
     * polling at once. Starting does not start it here; the closing refreshUI reaches
     * updateTrackInfo, whose show call starts polling once the player reports it is active.
     */
    private final OnClickListener mPlayClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Executor.runInBackgroundAsync(new Runnable() {

                @Override
                public void run()
                {
                    // Stop playing
                    if (audioPlayer.isPlayingOrPreparing()) {
                        audioPlayer.pause();
                        BottomPlayerView.this.stopRefreshThread();
                    } else {
                        // start playing
                        audioPlayer.start();
                    }

                    refreshUI();
                }
            });
        }
    };

    private final OnClickListener mMoreClickListener = v -> {
        Executor.runInUIThreadAsync(() -> showMenu(v));

    };

    /**
     * The target state is the inverse of the current liked state. It goes through
     * mPlayerListener.onFavourite, the same path the expanded layout uses, so both icons and the
     * stored favourite change together.
     */
    private final OnClickListener mFavClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Executor.runInUIThreadAsync(() -> {
                final boolean isFavourite =
                    !LikeFileController.getInstance().isLiked(mSourceId);

                GoogleAnalyticsUtils.getInstance()
                    .eventAction("Player - Small", isFavourite ? "Like" : "Unlike");

                if (mPlayerListener != null) {
                    mPlayerListener.onFavourite(audioPlayer.getCurrentTrack(), isFavourite);
                }
            });
        }
    };

    /**
     * Guarded by the synchronized start and stop methods; null means no poll is running.
     */
    private RefreshThread refreshThread = null;

    /**
     * Callbacks from PlayerLayout. onNextTrack and onPrevTrack only refresh this view; they do not
     * change the track here.
     */
    private PlayerLayout.OnPlayerListener mPlayerListener =
        new PlayerLayout.OnPlayerListener()
        {

            @Override
            public void onClose()
            {
                collapsePlayerLayout();
            }

            @Override
            public void onAddToPlaylistTrack()
            {
                dispatchAction(R.id.button_add_to_playlist);
            }

            @Override
            public void onShowMenu(View view)
            {
                BottomPlayerView.this.showMenu(view);
            }

            @Override
            public void onNextTrack()
            {
                BottomPlayerView.this.onTrackChanged();
            }

            @Override
            public void onPrevTrack()
            {
                BottomPlayerView.this.onTrackChanged();
            }

            @Override
            public void onStreaming()
            {
                BottomPlayerView.this.streaming();
            }

            @Override
            public void onShuffle()
            {
                GoogleAnalyticsUtils.getInstance()
                    .eventAction("Player - Extended", "Shuffle");
            }

            // Updates both icons with animation first, then stores the new favourite state through
            // ContentsLogic.
            @Override
            public void onFavourite(ContentsCursor contentsCursor, boolean isFavourite)
            {
                setFavourite(isFavourite, true);

                ContentsLogic.getInstance()
                    .setTrackFavourite(contentsCursor, isFavourite);
            }

            // Answers for the track the bar shows (mSourceId), which can lag behind the player's
            // current track until the next refresh.
            @Override
            public boolean isFavourite()
            {
                return LikeFileController.getInstance().isLiked(mSourceId);
            }

        };

    @Override
    public boolean isExpanded()
    {
        return isExpandedPlayerLayout();
    }

    public BottomPlayerView(Context context)
    {
        this(context, null);
    }

    public BottomPlayerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The AudioPlayer singleton is fetched only outside edit mode. audioPlayer stays null in the
     * layout preview, which is why the later lifecycle methods skip player calls there.
     * setWillNotDraw(true) marks the frame as drawing nothing itself; only its inflated children
     * draw.
     */
    public BottomPlayerView(final Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setWillNotDraw(true);

        if (!isInEditMode()) {
            audioPlayer = AudioPlayer.getInstance();
        }

        inflate(context, R.layout.sliding_player, this);
    }

    /**
     * Binds child views by id and wires their listeners. refreshUI comes last because it touches
     * the views bound above.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        playerProgress = findViewById(R.id.playerbar_progress);

        //Sliding Controller

        slidingPanel = findViewById(R.id.player_sliding);
        slidingPanel.addPanelSlideListener(new SlidingController());

        playerLayout = findViewById(R.id.player_layout);
        playerLayout.setPlayerListener(mPlayerListener);
        playerLayout.setBottomPlayerView(this);

        playButtonBar = findViewById(R.id.playerbar_play);
        playButtonBar.setOnClickListener(mPlayClickListener);

        backgroundImageViewBar = findViewById(R.id.backgroundImageViewBar);

        playerFav = findViewById(R.id.playerFav);
        playerFav.setOnClickListener(mFavClickListener);

        textTrackTitle = findViewById(R.id.playerbar_track_name);
        textTrackArtist = findViewById(R.id.playerbar_track_artist);

        playerBar = findViewById(R.id.player_bar);

        more = findViewById(R.id.more);
        more.setOnClickListener(mMoreClickListener);

        // On the bar, a swipe right plays the previous track, a swipe left plays the next one, and
        // a plain tap expands the full player.
        SwipeController.setSwipeMode(playerBar,
            new SwipeController.SwipeCallback() {

                @Override
                public void onSwipedRight(View view)
                {
                    AudioPlayer.getInstance().playPrevTrack();
                }

                @Override
                public void onSwipedLeft(View view)
                {
                    AudioPlayer.getInstance().playNextTrack();
                }

                @Override
                public void onSwipingViewClick(View view)
                {
                    Executor.runInUIThreadAsync(() -> expandPlayerLayout());
                }

            });

        if (!isInEditMode()) {
            refreshUI();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (isInEditMode()) {
            return;
        }

        // Starts polling first; the start is skipped unless the bar is visible and the player is
        // in a qualifying state.
        startRefreshThread();

        // Only COLLAPSED maps to offset 0. Any other state, including ANCHORED or HIDDEN, maps to
        // 1 and shows the full layout.
        updateHeader(slidingPanel.getPanelState() == PanelState.COLLAPSED ? 0 : 1);

        BusProvider.getInstance().register(this);
        mediaPlayerReceiver.register();
        // Refreshes once before the local receivers are registered, so the bar matches the player
        // even if no broadcast arrives.
        update();
        BroadcastManager.registerLocalReceiver(suggestionUpdateReceiver,
            "action_update_suggestions");
        BroadcastManager.registerLocalReceiver(updateThumbnailReceiver,
            "action_download_thumbnail");

    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Polling stops before the listeners and receivers go away, so no further refresh is
        // posted for a detached view.
        stopRefreshThread();
        ViewUtils.unBindListeners(this);
        mediaPlayerReceiver.unregister();
        BusProvider.getInstance().unregister(this);
        BroadcastManager.unregisterLocalReceiver(updateThumbnailReceiver);
        BroadcastManager.unregisterLocalReceiver(suggestionUpdateReceiver);
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        // Polls only while the window has focus. Regaining focus still goes through
        // startRefreshThread's conditions.
        if (hasWindowFocus) {
            startRefreshThread();
        } else {
            stopRefreshThread();
        }
    }

    /**
     * The 600 ms delay is longer than refreshUI's 500 ms throttle window, so the second call is
     * not merged into the first and picks up player state that settled after it.
     */
    @Override
    public void update()
    {
        refreshUI();
        Executor.runInUIThreadAsync((Runnable)() -> refreshUI(), 600L);
    }

    /**
     * Back is consumed only to collapse the expanded player. Otherwise false lets the activity
     * handle it.
     */
    @Override
    public boolean onBackPressed()
    {
        if (isExpandedPlayerLayout()) {
            collapsePlayerLayout();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A snackbar pushes the bar off screen; its dismissal brings the bar back.
     */
    @Subscribe
    public void onSnackBarShowEvent(SnackBarManager.SnackBarShowEvent event)
    {
        hideBottomPlayer();
    }

    @Subscribe
    public void onSnackBarDismissEvent(SnackBarManager.SnackBarDismissEvent event)
    {
        showBottomPlayer();
    }

    @Subscribe
    public void onFavouriteEvent(BottomPlayerFavEvent event)
    {
        // Favourite events for other tracks are ignored.
        if (StringUtils.equals(mSourceId, event.getSourceId())) {
            updateFavouriteState(mSourceId);
        }
    }

    /**
     * The pause icon shows while playing and also while preparing, so a tap during preparation
     * pauses rather than starting again. Preparing also turns the progress line indeterminate.
     */
    protected void updatePlayingState()
    {
        final boolean isPlaying = audioPlayer.isPlaying();
        final boolean isPreparing = audioPlayer.isPreparing();
        final boolean showPause = isPlaying || isPreparing;
        int res = showPause
            ? R.drawable.icon_playerbar_pause
            : R.drawable.icon_playerbar_play;

        playButtonBar.setImageDrawable(ViewUtils.getDrawable(res));
        setProgressIndeterminate(isPreparing);
    }

    /**
     * Works only while the bar is visible. It returns the fixed 1000 ms that RefreshThread uses as
     * its sleep, whether or not anything was refreshed.
     */
    private long refreshProgress()
    {
        if (BottomPlayerView.this.getVisibility() == View.VISIBLE) {
            // A track change the broadcasts missed is caught here by comparing source ids, and
            // track info and play state are refreshed.
            if (!StringUtils.equals(mSourceId, audioPlayer.getSourceId())) {
                updateTrackInfo();
                updatePlayingState();
            }

            final Activity activity = getActivity();

            Executor.runInBackgroundAsync(() -> {

                final boolean isPlayerPrepared = audioPlayer.isPlayerPrepared();

                // The player's millisecond values become whole seconds: a 240,500 ms track gives
                // 240, and position 95,400 ms gives 95.
                final int duration = isPlayerPrepared
                    ? (int)(audioPlayer.getDuration() / 1000L)
                    : 0;

                final int progress = isPlayerPrepared
                    ? (int)(audioPlayer.getCurrentPosition() / 1000L)
                    : 0;

                // Buffering becomes seconds of the duration: 240 s at 50 percent buffered gives
                // 120 as secondary progress.
                final int buffering = isPlayerPrepared
                    ? (duration * audioPlayer.getBufferingPercent()) / 100
                    : 0;

                Executor.runInUIThreadAsync(new RunnableOnActivity(activity) {

                    @Override
                    public void run(Activity activity)
                    {
                        if (playerProgress != null)
                        {
                            // An unprepared player or a zero duration resets all three bar values
                            // to zero.
                            if (isPlayerPrepared && (duration > 0))
                            {
                                // Max and progress are set only when the whole-second value
                                // changes; secondary progress is written on every tick.
                                if (playerProgress.getProgress() != progress)
                                {
                                    playerProgress.setMax(duration);
                                    playerProgress.setProgress(progress);
                                }
                                playerProgress.setSecondaryProgress(buffering);
                            }
                            else
                            {
                                playerProgress.setMax(0);
                                playerProgress.setProgress(0);
                                playerProgress.setSecondaryProgress(0);
                            }
                        }
                    }

                });
            });
        }

        return 1000L;
    }

    public void setProgressIndeterminate(boolean isProgressIndeterminate)
    {
        if (isProgressIndeterminate) {
            // The indeterminate color is applied before indeterminate mode is switched on.
            int color = ResourcesCompat.getColor(getResources(), R.color.cyan01_30, null);
            playerProgress.setIndeterminateColor(color);
        }

        playerProgress.setIndeterminate(isProgressIndeterminate);
    }

    /**
     * Sets the title and artist, starts the thumbnail lookup only when none has been done, and
     * refreshes the favourite icon.
     */
    protected void doUpdatePlayingUI(final ContentsCursor currentTrack)
    {
        final String currentSourceId = currentTrack.getSourceId();
        final CacheType cacheType = currentTrack.getCacheType();

        ViewUtils.setText(textTrackTitle, currentTrack.getId3TitleIfExists());
        ViewUtils.setText(textTrackArtist, currentTrack.getId3Artist());

        // set the thumbnail
        if (largeThumbnailInfo == null) {
            Executor.runInBackgroundAsync((Runnable)() -> {
                final ThumbnailInfo thumbnailInfo =
                    ThumbnailDownloader
                        .getThumbnailInfo(currentSourceId, cacheType);
                // Checked again after the slow lookup, because loadThumbnail may have set a
                // thumbnail in the meantime.
                if (largeThumbnailInfo == null) {
                    updateThumbnail(thumbnailInfo);
                }
            });
        }
        updateFavouriteState(currentSourceId);
    }

    /**
     * Queries the player off the UI thread and applies the result on it. With a track, initUI runs
     * and the bar shows only if the player is active. Without a track, the bar hides only if the
     * player is also inactive. The remaining cases leave visibility unchanged. Nothing happens
     * without an activity.
     */
    public void updateTrackInfo()
    {
        final Activity activity = getActivity();

        if (activity != null) {

            Executor.runInBackgroundAsync(() -> {

                final ContentsCursor currentTrack = audioPlayer.getCurrentTrack();
                final boolean isPlayerActive = audioPlayer.isPlayingOrPreparing()
                    || audioPlayer.isPaused();

                Executor.runInUIThreadAsync(new RunnableOnActivity(activity) {
                    @Override
                    public void run(Activity activity)
                    {
                        if (currentTrack != null) {
                            BottomPlayerView.this.initUI(currentTrack);
                            if (isPlayerActive) {
                                show();
                            }

                        } else {

                            if (!isPlayerActive) {
                                hide();
                            }
                        }
                    }

                });
            });

        }

    }

    /**
     * The show and panel-state broadcasts go out only on the transition from not visible, not on
     * repeated calls. The liked-tip attempt is throttled to once per 2000 ms under a fixed key.
     */
    public void show()
    {
        if (getVisibility() != View.VISIBLE) {
            sendShowEvent(true);
            sendPanelStateEvent(slidingPanel.getPanelState());
        }

        ViewUtils.setVisible(this, true);

        startRefreshThread();

        Executor.runInUIThreadThrottle(
            new RunnableOnActivity(getActivity()) {
                @Override
                public void run(Activity activity)
                {
                    LikedTipsController.tryShowBottomTip(activity,
                        CloudObject.isLocalSourceId(mSourceId));
                }
            }, "BottomPlayerView_tryShowBottomTip", 2000L);

    }

    /**
     * The mirror of show. Listeners are told HIDDEN whatever the sliding panel's real state is.
     */
    public void hide()
    {
        if (getVisibility() == View.VISIBLE) {
            sendShowEvent(false);
            sendPanelStateEvent(PanelState.HIDDEN);
        }

        stopRefreshThread();

        ViewUtils.setVisible(this, false);
    }

    // **************************************************
    //
    // PRIVATE
    //
    // **************************************************

    private Activity getActivity()
    {
        // Null when the view is not inside an activity. The RunnableOnActivity wrappers receive
        // this value.
        return ViewUtils.getParentActivity(this);
    }

    /**
     * Throttled under this bar's key to at most once per 500 ms, so bursts of broadcasts and clicks
     * collapse into one refresh (each screen has its own bar, and a burst refreshes them all).
     */
    private void refreshUI()
    {
        Executor.runInUIThreadThrottle(
            new RunnableOnActivity(getActivity()) {

                @Override
                public void run(Activity activity)
                {
                    updateTrackInfo();
                    updatePlayingState();
                    refreshProgress();
                }

            }
            , "BottomPlayerView.refreshUI." + System.identityHashCode(this), 500L);
    }

    /**
     * Starts polling only if none is running, the bar is visible, and either the panel is
     * collapsed with audio playing or the player is preparing. For example, expanded and playing
     * starts nothing, while expanded and preparing does start. The method is synchronized because
     * background tasks and the UI thread both call it.
     */
    private synchronized void startRefreshThread()
    {
        if (refreshThread == null
            && getVisibility() == View.VISIBLE
            && ((slidingPanel.getPanelState() == PanelState.COLLAPSED
                && audioPlayer.isPlaying())
            || audioPlayer.isPreparing()))
        {
            refreshThread = new RefreshThread(this);
            refreshThread.start();
        }

    }

    /**
     * Clearing the field lets the next start create a fresh thread. SystemClock.sleep does not
     * wake on interrupt, so the old thread ends only after its current sleep.
     */
    private synchronized void stopRefreshThread()
    {
        if (refreshThread != null) {

            refreshThread.interrupt();
            refreshThread = null;
        }
    }

    private void initUI(ContentsCursor currentTrack)
    {
        // Invalid cursors and repeats of the shown source id are ignored, so routine refreshes
        // never reset the thumbnail.
        if (currentTrack.isValidCursorState())
        {
            if (!StringUtils.equals(mSourceId, currentTrack.getSourceId()))
            {
                // The id and cache type are stored before resetThumbnail and doUpdatePlayingUI,
                // because the thumbnail code reads these fields.
                mSourceId = currentTrack.getSourceId();
                mCacheType = currentTrack.getCacheType();
                resetThumbnail();
                doUpdatePlayingUI(currentTrack);
                startRefreshThread();
            }
        }
    }

    // *******************************************************
    //
    // PUBLIC
    //
    // *******************************************************

    public void collapsePlayerLayout()
    {
        // Stops the layout's time thread before collapsing. startRefreshThread checks the panel
        // state, so polling starts here only once the panel reports COLLAPSED. The COLLAPSED
        // branch of SlidingController starts it as well.
        playerLayout.stopRefreshTimeTrackThread();
        slidingPanel.setPanelState(PanelState.COLLAPSED);
        startRefreshThread();
    }

    public void expandPlayerLayout()
    {
        // The bar's poll stops first, so only the layout's time thread updates progress while
        // expanded.
        stopRefreshThread();
        slidingPanel.setPanelState(PanelState.EXPANDED);
        playerLayout.startRefreshTimeTrackThread();
    }

    public boolean isExpandedPlayerLayout()
    {
        return slidingPanel.getPanelState() == PanelState.EXPANDED;
    }

    public void hidePlayerLayout()
    {
        // Changes only the panel state; the HIDDEN branch of SlidingController sends the matching
        // broadcast.
        slidingPanel.setPanelState(PanelState.HIDDEN);
    }

    /**
     * Offset 0 shows only the bar (event 0), offset 1 shows only the layout (event 1), and
     * anything between crossfades (event 2). For example, 0.3 gives bar alpha 0.7 and layout alpha
     * 0.3. Negative offsets change nothing. It runs on every slide frame, so event 2 is sent
     * repeatedly during a drag.
     */
    private void updateHeader(float panelSlideOffset)
    {
        float playerBarAlpha = 1;
        float playerViewAlpha = 0;

        if (panelSlideOffset >= 0) {

            if (panelSlideOffset == 0) // COLLAPSED
            {
                playerBarAlpha = 1;

                sendEvent(0);

                playerBar.setVisibility(View.VISIBLE);
                playerBar.setAlpha(playerBarAlpha);
                playerLayout.setVisibility(View.INVISIBLE);

            } else if (panelSlideOffset == 1) // EXPANDED
            {
                playerViewAlpha = 1;
                sendEvent(1);

                playerBar.setVisibility(View.INVISIBLE);
                playerLayout.setVisibility(View.VISIBLE);
                playerLayout.setAlpha(playerViewAlpha);

            } else {
                sendEvent(2);

                playerBarAlpha = 1 - panelSlideOffset;
                playerViewAlpha = panelSlideOffset;

                playerBar.setVisibility(View.VISIBLE);
                playerBar.setAlpha(playerBarAlpha);
                playerLayout.setVisibility(View.VISIBLE);
                playerLayout.setAlpha(playerViewAlpha);
            }
        }
    }

    // *******************************************************
    //
    // IPreviewableActivity
    //
    // *******************************************************

    private IPreviewableActivity getPreviewableActivity()
    {
        // Null when there is no activity or it does not implement IPreviewableActivity; callers
        // treat that as "do nothing".
        Activity activity = getActivity();
        return (activity instanceof IPreviewableActivity)
            ? (IPreviewableActivity)activity
            : null;
    }

    protected void onTrackChanged()
    {
        refreshUI();
    }

    /**
     * Needs both a previewable activity and a current track. The cursor from getCurrentTrack is
     * closed in finally, even if the dispatch throws.
     */
    protected void dispatchAction(int id)
    {
        final IPreviewableActivity previewableActivity = getPreviewableActivity();
        if (previewableActivity != null) {

            final ContentsCursor currentTrack = audioPlayer.getCurrentTrack();
            if (currentTrack != null) {
                try {
                    // collapse the player before opening similar tracks
                    if (id == R.id.menu_find_similar_tracks) {
                        collapsePlayerLayout();
                    }

                    ContentsLogic
                        .getInstance()
                        .dispatchOnOptionsMenuClick(
                            (FragmentActivity)previewableActivity,
                            id,
                            currentTrack);

                } finally {
                    currentTrack.close();
                }
            }
        }
    }

    // *******************************************************
    //
    // Thumbnail
    //
    // *******************************************************

    private void resetThumbnail()
    {
        // Clears both markers so the next updateThumbnail reloads from scratch, and shows the
        // default mask until an image arrives.
        largeThumbnailInfo = null;
        cacheThumbnailInfo = null;
        backgroundImageViewBar
            .setImageDrawable(ViewUtils.getDrawable(R.drawable.audio_preview_mask_bg));
    }

    /**
     * Called from background tasks. A null info shows the default mask. A valid blurred cache
     * entry is loaded from its cache file, skipped when it equals the last one loaded. Otherwise
     * the large thumbnail is loaded through the proxy URI and blurred on load. Picasso's memory
     * cache is bypassed for reads and writes.
     */
    private void updateThumbnail(final ThumbnailInfo newThumbnailInfo)
    {
        largeThumbnailInfo = newThumbnailInfo;

        if (newThumbnailInfo != null) {
            final CacheEntityInfo cacheEntityInfo =
                FileCache.getInstance()
                    .getCacheEntityInfo(mSourceId, CacheFileType.THUMBNAIL_BLUR,
                        newThumbnailInfo.getCacheType());

            if (cacheEntityInfo.isValid())
            {
                if (!cacheEntityInfo.equals(cacheThumbnailInfo)) {
                    cacheThumbnailInfo = cacheEntityInfo;

                    final Uri thumbUri = MediaProxyService.getThumbnailServiceUri(cacheEntityInfo);
                    Executor.runInUIThreadAsync(new RunnableOnActivity(getActivity()) {
                        @Override
                        public void run(Activity activity)
                        {
                            RequestCreator pictureCreator =
                                Picasso.with(PackageUtils.getAppContext())
                                    .load(thumbUri)
                                    .noFade()
                                    .noPlaceholder()
                                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);

                            BackgroundTransformation.setBackground(
                                pictureCreator, mSourceId,
                                false, false, cacheEntityInfo.getCacheType(),
                                true, BLUR_RADIUS, backgroundImageViewBar);
                        }
                    });
                }

            } else {

                final Uri thumbUri =
                    MediaProxyService.getThumbnailServiceUri(largeThumbnailInfo);

                Executor.runInUIThreadAsync(new RunnableOnActivity(getActivity()) {
                    @Override
                    public void run(Activity activity)
                    {
                        // Checked again on the UI thread because resetThumbnail may have cleared
                        // the thumbnail after this task was posted.
                        if (largeThumbnailInfo != null)
                        {
                            RequestCreator pictureCreator =
                                Picasso.with(PackageUtils.getAppContext())
                                    .load(thumbUri)
                                    .noFade()
                                    .noPlaceholder()
                                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);

                            BackgroundTransformation.setBackground(
                                pictureCreator, mSourceId,
                                true, true, mCacheType,
                                true, BLUR_RADIUS, backgroundImageViewBar);
                        }
                    }
                });
            }

        }
        else
        {

            Executor.runInUIThreadAsync(new RunnableOnActivity(getActivity()) {
                @Override
                public void run(Activity activity)
                {
                    backgroundImageViewBar
                        .setImageDrawable(ViewUtils.getDrawable(R.drawable.audio_preview_mask_bg));
                }
            });

        }
    }

    /**
     * Always repeats the lookup, even if a thumbnail is already set, and then tells the expanded
     * layout to update its own copy.
     */
    protected void loadThumbnail()
    {
        Executor.runInBackgroundAsync((Runnable)() -> {
            final ThumbnailInfo newThumbnailInfo =
                ThumbnailDownloader.getThumbnailInfo(mSourceId, mCacheType);

            updateThumbnail(newThumbnailInfo);

            playerLayout.onNeedUpdateThumbnail(mSourceId);
        });
    }

    // *******************************************************
    //
    // PRIVATE METHODS
    //
    // *******************************************************

    private final BroadcastReceiver
        updateThumbnailReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // check if need update thumbnail
            final String sourceId = intent
                .getStringExtra("param_thumbnail_id");

            // Download broadcasts for any other source id are ignored.
            if (StringUtils.equals(mSourceId, sourceId))
            {
                loadThumbnail();
            }
        }
    };

    private void showBottomPlayer()
    {
        animate().translationY(0f)
            .setDuration(500)
            .setInterpolator(new FastOutLinearInInterpolator())
            .start();
    }

    private void hideBottomPlayer()
    {
        // Slides the bar down by its own measured height over 500 ms; showBottomPlayer returns it
        // to 0.
        animate().translationY(getMeasuredHeight())
            .setDuration(500)
            .setInterpolator(new FastOutLinearInInterpolator())
            .start();
    }

    // *******************************************************
    //
    // MENU
    //
    // *******************************************************

    private void showMenu(View view)
    {
        final ContentsCursor contentsCursor = audioPlayer.getCurrentTrack();

        // Search results get their own menu resource; everything else uses the music file menu.
        boolean isSearchResult =
            contentsCursor != null && contentsCursor.isFromSearch();

        // Add to account is offered only when the track has a parent folder whose type is not
        // FOLDER_TYPE_DISCOVERY_TOP_RADIO.
        boolean showAddToAccount =
            contentsCursor != null && !StringUtils
                .isEmpty(contentsCursor.getParentId()) &&
                CloudFolder
                    .getFolderType(contentsCursor.getParentId()) != CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_RADIO;



        PopupMenu popup = new PopupMenu(getContext(), view, Gravity.START | Gravity.BOTTOM);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(isSearchResult
            ? R.menu.search_popup_menu
            : R.menu.music_file_popup_menu, popup.getMenu());

        Menu menu = popup.getMenu();
        // The same visibility overrides apply to either menu resource.
        ViewUtils.setMenuVisible(menu, R.id.menu_share_link, false);
        ViewUtils.setMenuVisible(menu, R.id.menu_send_file, false);
        ViewUtils.setMenuVisible(menu, R.id.menu_delete, false);
        ViewUtils.setMenuVisible(menu, R.id.menu_find_similar_tracks, true);
        ViewUtils.setMenuVisible(menu, R.id.menu_add_to_library, true);
        ViewUtils.setMenuVisible(menu, R.id.menu_add_to_account, showAddToAccount);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int itemId;

                // Two menu ids are mapped to the player's own action ids before dispatch; all
                // others pass through unchanged.
                switch (item.getItemId())
                {
                    case R.id.menu_add_to_account:
                        itemId = R.id.player_menu_add_to_playlist;
                        break;

                    case R.id.menu_share_link:
                        itemId = R.id.player_menu_share_link;
                        break;

                    default:
                        itemId = item.getItemId();
                        break;
                }

                dispatchAction(itemId);

                return true;
            }
        });

        popup.show();
    }

    private void streaming()
    {
        // Returns without action when the activity is not previewable. The dialog callbacks switch
        // the shared player between DLNA and default output, and "connected" simply means the
        // current type is DLNA.
        final AppCompatActivity app = (AppCompatActivity)getPreviewableActivity();
        if (app == null) return;

        GoogleAnalyticsUtils_.getInstance_(getContext())
            .eventAction("Player - Extended", "Cast");

        ListDevicesDialog.show(app.getSupportFragmentManager(),
            new ListDevicesDialog.OnStreamingDlnaDevicesListener()
            {
                @Override
                public void onSelectedDlnaDevice()
                {
                    audioPlayer.setPlayerType(PlayerType.DLNA);
                }

                @Override
                public void onDisconnectedDlnaDevice()
                {
                    audioPlayer.setPlayerType(PlayerType.DEFAULT);
                }

                @Override
                public boolean isConnectedDlnaDevice()
                {
                    return audioPlayer.getPlayerType() == PlayerType.DLNA;
                }

            });
    }

    private void updateFavouriteState(final String sourceId)
    {
        // Throttled per view to once per 500 ms. It reads the liked state for the given id and
        // sets the icons without animation.
        Executor.runInUIThreadThrottle(() -> {

            final boolean isFavourite =
                LikeFileController.getInstance().isLiked(sourceId);
            setFavourite(isFavourite, false);

        }, "BottomPlayerView.updateFavouriteState@" + hashCode(), 500L);
    }

    @Override
    public void updateFavouriteState()
    {
        // Looks up the current track off the UI thread, then reuses the throttled id-based
        // overload; no track, no change.
        Executor.runInBackground(() -> {
            final ContentsCursor track = audioPlayer.getCurrentTrack();
            if (track != null) {
                updateFavouriteState(track.getSourceId());
            }
        });
    }

    protected void setFavourite(boolean isFavourite, boolean animate)
    {
        // The expanded layout always gets the same state and animation flag as the bar.
        playerLayout.setFavourite(isFavourite, animate);

        if (animate) {

            // Runs a 100 ms animation, swaps the icon in its end callback, then runs a second 100
            // ms animation back to full values.
            AnimationUtils.alphaAndSizeAnimation(playerFav, 100, 0f, 0.5f, 0.5f, () -> {
                setFavouriteIcon(isFavourite);

                AnimationUtils.alphaAndSizeAnimation(playerFav, 100, 1f, 1f, 1f, null);
            });

        } else {
            setFavouriteIcon(isFavourite);
        }
    }

    private void setFavouriteIcon(boolean isFav)
    {
        int res = isFav
            ? R.drawable.icon_fave_active
            : R.drawable.icon_fave_normal;
        playerFav.setImageDrawable(ViewUtils.getDrawable(res));
    }

    protected void sendShowEvent(boolean show)
    {
        // Sent on the app context's LocalBroadcastManager, so only this process receives it.
        LocalBroadcastManager
            .getInstance(PackageUtils.getAppContext())
            .sendBroadcast(
                new Intent("action_bottom_player")
                    .putExtra("extra_show", show));
    }

    protected void sendPanelStateEvent(PanelState panelState)
    {
        // The panel state travels as its enum ordinal, so receivers must map it back using the
        // same PanelState order.
        LocalBroadcastManager
            .getInstance(PackageUtils.getAppContext())
            .sendBroadcast(
                new Intent("action_bottom_player_slide_panel")
                    .putExtra("extra_panel_state", panelState.ordinal()));
    }

    private void sendEvent(int player_state)
    {

        // Player state codes as updateHeader sends them: 0 collapsed, 1 expanded, 2 sliding.
        BroadcastManager
            .action("PLAYER_STATE_ACTION")
            .withExtra("PLAYER_STATE", player_state)
            .send();
    }

    /**
     * Polling thread that refreshes the mini-player progress bar. It holds the view only through a
     * WeakReference, so a running thread never keeps a detached view alive. If the reference is
     * cleared, the loop exits.
     */
    private static class RefreshThread extends Thread
    {
        private WeakReference<BottomPlayerView> reference;
        /**
         * Set by interrupt and kept separately, so the stop request survives anything that clears
         * the thread's own interrupt status.
         */
        private final AtomicBoolean isStopped = new AtomicBoolean(false);

        public RefreshThread(BottomPlayerView reference)
        {
            this.reference = new WeakReference<>(reference);
        }

        @Override
        public void run()
        {
            // Atomic because the UI thread writes it and this thread reads it. The refresh is
            // posted asynchronously, so each sleep uses the value from an earlier tick, which is
            // 1000 ms from the start.
            final AtomicLong sleepTime = new AtomicLong(1000L);

            while (true) {
                final BottomPlayerView playerView = reference.get();
                if (playerView == null) {
                    break;
                }
                if (playerView != null) {
                    final IPreviewableActivity activity = playerView.getPreviewableActivity();
                    // The loop also ends when the view leaves a previewable activity, not only on
                    // interrupt.
                    if (activity == null || isInterrupted()) {
                        break;
                    }

                    Executor.runInUIThreadAsync(new RunnableOnActivity((Activity)activity) {

                        @Override
                        public void run(Activity activity)
                        {
                            sleepTime.set(playerView.refreshProgress());
                        }

                    });

                    SystemClock.sleep(sleepTime.get());
                }
                if (isInterrupted()) {
                    break;
                }
            }

        }

        @Override
        public boolean isInterrupted()
        {
            return super.isInterrupted() || isStopped.get();
        }

        @Override
        public void interrupt()
        {
            isStopped.set(true);
            super.interrupt();
        }
    }

    /**
     * Keeps the bar, the layout and the host activity in step with the sliding panel.
     */
    private class SlidingController implements PanelSlideListener
    {
        @Override
        public void onPanelSlide(View slidingPanel, float slideOffset)
        {
            Executor
                .doIfExists(getPreviewableActivity(),
                    new Executor.IExecutable<IPreviewableActivity>() {
                        @Override
                        public void execute(IPreviewableActivity activity)
                        {
                            Fragment currentFragment = activity.getMasterFragment();
                            // When the host's master fragment is not visible to the user, sliding
                            // re-enables the root layout and tries to resume bar polling.
                            if (currentFragment != null && !currentFragment.getUserVisibleHint()) {
                                activity.enableRootLayout();
                                startRefreshThread();
                            }
                        }
                    });

            updateHeader(slideOffset);
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState)
        {
            // Each final state is broadcast. EXPANDED and COLLAPSED also swap which progress
            // poller runs and lock or unlock the root layout. HIDDEN only unlocks it.
            switch (newState) {

                case EXPANDED:

                    sendPanelStateEvent(PanelState.EXPANDED);

                    Executor.doIfExists(getPreviewableActivity(),
                        new Executor.IExecutable<IPreviewableActivity>() {
                            @Override
                            public void execute(IPreviewableActivity object)
                            {
                                object.disableRootLayout();
                            }
                        });

                    stopRefreshThread();
                    updateHeader(1f);
                    playerLayout.startRefreshTimeTrackThread();

                    // The activity is captured on the UI thread before the background track lookup
                    // that decides the on-player tip.
                    final Activity activity = getActivity();
                    Executor.runInBackgroundAsync((Runnable)() -> {
                        final ContentsCursor currentTrack = AudioPlayer.getInstance().getCurrentTrack();
                        if (currentTrack != null) {
                            LikedTipsController.tryShowOnPlayerTip(
                                activity,
                                BottomPlayerView.this,
                                currentTrack.isLocalFile());
                        }
                    });

                    break;

                case ANCHORED:
                    sendPanelStateEvent(PanelState.ANCHORED);
                    break;

                case COLLAPSED:
                    sendPanelStateEvent(PanelState.COLLAPSED);

                    Executor.doIfExists(getPreviewableActivity(),
                        new Executor.IExecutable<IPreviewableActivity>() {
                            @Override
                            public void execute(IPreviewableActivity object)
                            {
                                object.enableRootLayout();
                            }
                        });

                    playerLayout.stopRefreshTimeTrackThread();
                    updateHeader(0f);
                    startRefreshThread();

                    break;

                case HIDDEN:
                    sendPanelStateEvent(PanelState.HIDDEN);

                    Executor.doIfExists(getPreviewableActivity(),
                        new Executor.IExecutable<IPreviewableActivity>() {
                            @Override
                            public void execute(IPreviewableActivity object)
                            {
                                object.enableRootLayout();
                            }
                        });
                    break;

                default:
                    break;
            }

        }

    }
}
