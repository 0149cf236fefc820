/*
 * Drives a full-screen audio player screen: a swipeable pager of track covers with a circular seek
 * bar on each page, title and time labels, and play, shuffle, repeat and like controls, all kept
 * in step with the AudioPlayer singleton. Data flows in two directions. Local broadcasts and
 * player state changes call updatePlayingUI and updatePlayingState, which move the pager to the
 * player's playlist position and switch the controls between play, pause and seek modes. In the
 * other direction, a page selection waits 500 ms and then asks the player to switch to that page's
 * source id. While playback runs, a RefreshThread posts refreshProgress to the UI thread about
 * once a second. Receivers and the polling thread start in onAttachedToWindow and on window focus,
 * and are torn down in onDetachedFromWindow.
 */
package com.zalnelia.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.zalnelia.R;
import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.animations.AnimationUtils;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.components.IMediaPlayer;
import com.zalnelia.controllers.liked.LikeFileController;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.executor.Executor;
import com.zalnelia.player.commands.ICommand;
import com.zalnelia.player.commands.PlayerCommandManager;
import com.zalnelia.runnable.RunnableOnView;
import com.zalnelia.utils.BackgroundTransformation;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.CircleSeekBar;
import com.zalnelia.views.RepeatButton;
import com.zalnelia.views.ShuffleButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as the click listener for its own buttons and as the pager adapter's contents callback, so
 * the adapter calls back into updateContents and thumbnailNeedUpdate when a page needs data.
 */
public class PlayerLayout extends RelativeLayout implements View.OnClickListener, PlayerPagerAdapter.IViewPagerContentsCallback {

    private static final String TAG = "PlayerLayout";

    /**
     * Length of each half of the favourite icon's two-step shrink-and-grow animation in
     * setFavourite.
     */
    public static final int ANIMATION_DURATION_FAVOURITE_CLICK = 100;

    /**
     * Length of every fade and visibility animation used when switching between the playing,
     * paused and seek arrangements.
     */
    private static final int ANIMATION_DURATION_PAUSE = 400;

    /**
     * The swipe timings below are fractions of a 25-frame span, so each one can be compared
     * directly with a scaleFactor from 0 to 1; for example, ANIMATION_NEW_BG_DURATION is 15 / 25 =
     * 0.6.
     */
    private static final float ANIMATION_FRAME_COUNT = 25.0f;
    private static final float ANIMATION_NEW_BG_START_DELAY = 10 / ANIMATION_FRAME_COUNT;
    private static final float ANIMATION_NEW_BG_DURATION = 15 / ANIMATION_FRAME_COUNT;
    /**
     * In onProgress the title fades start at a scaleFactor of 8 / 25 = 0.32. The current title is
     * fully shown from 0.32 + 0.2 = 0.52, and the next title is fully hidden from 0.32 + 0.4 =
     * 0.72.
     */
    private static final float ANIMATION_NEW_TITLE_START_DELAY = 8 / ANIMATION_FRAME_COUNT;
    private static final float ANIMATION_NEW_TITLE_DURATION = 5 / ANIMATION_FRAME_COUNT;
    private static final float ANIMATION_OLD_TITLE_DURATION = 10 / ANIMATION_FRAME_COUNT;
    /**
     * Smallest scale of a page's cover layout. onProgress computes 0.4 + 0.6 * scaleFactor, so a
     * page grows from 0.4 to 1.0 as it reaches the centre. The same value is the alpha threshold
     * for the large thumbnails.
     */
    private static final float ANIMATION_SCALE_MAIN_COVER = 0.40f;


    private View playerHeader;
    private ImageButton close;
    private RepeatButton repeatButton;
    private ImageButton more;
    private ImageButton addToPlaylist;
    private ShuffleButton shuffleButton;
    private View playerFooter;
    private View maskThumb;
    private View maskThumbPlay;
    private ImageView play;
    private ImageButton nextTrack;
    private ImageButton prevTrack;
    private PlayerStateTextView trackTimeScroll;
    private PlayerStateTextView trackTimeNext;
    private PlayerStateTextView trackTimeCurr;
    private PlayerStateTextView trackArtistCurr;
    private PlayerStateTextView trackNameCurr;
    private PlayerStateTextView trackArtistNext;
    private PlayerStateTextView trackNameNext;
    private ImageView largeThumbNext;
    private ImageView largeThumbCurr;
    private ImageView favBtn;
    private ImageButton streamContent;

    /**
     * Passed to onShowMenu as the anchor the host uses to position the overflow menu.
     */
    private View popupHack;

    /**
     * Holds an InfinitePagerAdapter around the PlayerPagerAdapter. Each page view carries its
     * ContentInfo under the tag_content_info tag, and pageTransformer reads it from there.
     */
    private ViewPagerEx playerPager = null;
    private View playerTitleLayoutCurr;
    private View playerTitleLayoutNext;

    private OnPlayerListener playerListener;

    /**
     * Receives the current track's name, artist and time labels in onFinishInflate, and is told
     * PLAY, PAUSE or SEEK whenever the mode changes. It is cleared on detach.
     */
    private PlayerCommandManager commandManager = new PlayerCommandManager();
    /**
     * Set through setBottomPlayerView. A swipe down collapses it, and mode changes are animated
     * only while it reports being expanded.
     */
    private BottomPlayerView mBottomPlayerView;

    /**
     * Callbacks to the hosting screen. Every call site in this class checks for a null listener
     * first, so leaving it unset simply disables those actions.
     */
    public static interface OnPlayerListener {
        void onFavourite(ContentsCursor track, boolean isFavourite);

        /**
         * The fav click reads this value and passes its negation to onFavourite, so the host's
         * answer decides which way the toggle goes.
         */
        boolean isFavourite();

        void onAddToPlaylistTrack();

        void onShuffle();

        void onShowMenu(View anchor);

        void onStreaming();

        void onClose();

        void onNextTrack();

        void onPrevTrack();
    }


    public PlayerLayout(Context context) {
        this(context, null);
    }

    public PlayerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PlayerLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Marks the layout as having no drawing of its own, so the framework can skip onDraw and only
     * draw the children.
     */
    private void init() {
        this.setWillNotDraw(true);
    }

    @Override
    protected void onFinishInflate() {
        // Looks up and wires all child views after inflation. The "current" thumbnail and title
        // views use the _2 ids and the "next" ones use the _1 ids.
        super.onFinishInflate();

        largeThumbCurr = (ImageView) findViewById(R.id.large_thumb_2);
        largeThumbNext = (ImageView) findViewById(R.id.large_thumb_1);
        // The "next" views start hidden; onProgress reveals them only while a neighbouring page is
        // being dragged in.
        ViewUtils.setVisible(largeThumbNext, false);

        maskThumb = findViewById(R.id.mask_thumb);
        ViewUtils.setVisible(maskThumb, false);

        maskThumbPlay = findViewById(R.id.mask_thumb_play);
        ViewUtils.setVisible(maskThumbPlay, false);

        playerPager = (ViewPagerEx) findViewById(R.id.player_pager);

        // In the layout editor, stop here so that neither the AudioPlayer singleton nor the
        // adapter is touched.
        if (isInEditMode()) {
            return;
        }

        InfinitePagerAdapter playerPagerAdapter = new InfinitePagerAdapter();
        playerPagerAdapter.setViewPagerContentsCallback(this);
        playerPager.setAdapter(playerPagerAdapter);

        // Opens the pager on the track the player is already on. Infinite scrolling is enabled
        // only while repeat mode is not REPEAT_OFF, and updatePlayingUI and the repeat click
        // reapply this rule later.
        playerPager.setCurrentItem(AudioPlayer.getInstance().getPlaylistPosition());
        playerPager.setInfinityScroll(AudioPlayer.getInstance().getRepeatMode() != IMediaPlayer.RepeatMode.REPEAT_OFF);
        // With reverse drawing order, the transformer calls onProgress for every visible page on
        // each scroll frame, which drives the per-frame scaling and fades.
        playerPager.setPageTransformer(true, pageTransformer);
        playerPager.addOnPageChangeListener(onPageChangeListener);

        playerHeader = findViewById(R.id.player_header);
        playerFooter = findViewById(R.id.player_footer);

        play = (ImageView) findViewById(R.id.player_play);
        ViewUtils.setVisible(play, false);

        nextTrack = (ImageButton) findViewById(R.id.player_next_track);
        ViewUtils.setVisible(nextTrack, false);

        prevTrack = (ImageButton) findViewById(R.id.player_prev_track);
        ViewUtils.setVisible(prevTrack, false);

        playerTitleLayoutCurr = findViewById(R.id.player_title_layout_2);
        playerTitleLayoutNext = findViewById(R.id.player_title_layout_1);
        playerTitleLayoutNext.setVisibility(INVISIBLE);

        trackNameCurr = (PlayerStateTextView) playerTitleLayoutCurr.findViewById(R.id.track_name);
        trackArtistCurr = (PlayerStateTextView) playerTitleLayoutCurr.findViewById(R.id.track_artist);

        trackNameNext = (PlayerStateTextView) playerTitleLayoutNext.findViewById(R.id.track_name);
        trackArtistNext = (PlayerStateTextView) playerTitleLayoutNext.findViewById(R.id.track_artist);

        trackTimeCurr = (PlayerStateTextView) findViewById(R.id.track_time_1);

        trackTimeNext = (PlayerStateTextView) findViewById(R.id.track_time_2);
        ViewUtils.setVisible(trackTimeNext, false);

        trackTimeScroll = (PlayerStateTextView) findViewById(R.id.track_time_scroll);

        close = (ImageButton) findViewById(R.id.close);
        shuffleButton = (ShuffleButton) findViewById(R.id.shuffle);
        repeatButton = (RepeatButton) findViewById(R.id.repeat);
        addToPlaylist = (ImageButton) findViewById(R.id.addToPlaylist);
        more = (ImageButton) findViewById(R.id.more);
        popupHack = findViewById(R.id.popupHack);
        streamContent = (ImageButton) findViewById(R.id.streaming_content);
        favBtn = (ImageView) findViewById(R.id.fav);

        close.setOnClickListener(this);
        nextTrack.setOnClickListener(this);
        prevTrack.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        addToPlaylist.setOnClickListener(this);
        more.setOnClickListener(this);
        streamContent.setOnClickListener(this);
        favBtn.setOnClickListener(this);

        // Only the current track's labels are handed to the command manager, so mode changes never
        // touch the "next" labels.
        commandManager.addCommand(trackNameCurr, trackArtistCurr, trackTimeCurr, trackTimeScroll);


        // A downward swipe anywhere on this layout collapses the bottom player, if one has been
        // set.
        SwipeController.setSwipeMode(this, new SwipeController.SwipeCallback() {
            @Override
            public void onSwipedDown(View view) {
                if (PlayerLayout.this.mBottomPlayerView != null) {
                    PlayerLayout.this.mBottomPlayerView.collapsePlayerLayout();
                }
            }
        });
        // Posts the first sync with the player, so it runs after inflation has finished rather
        // than during it.
        Executor.runInUIThreadAsync(() -> {
            updatePlayingUI();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            // Both receivers listen for the same playlist_was_replaced action. A replacement
            // therefore refreshes the adapter with an animated sync and also reloads the contents
            // for the current source id.
            BroadcastManager.registerLocalReceiver(receiverPlayListReplaced, "playlist_was_replaced");
            BroadcastManager.registerLocalReceiver(receiverSourceIdChanged, "playlist_was_replaced");
            BroadcastManager.registerLocalReceiver(stateChanged, "media_player.state_changed");

            startRefreshTimeTrackThread();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes everything done on attach and inflate: the receivers, the command targets, the
        // adapter's callback to this view, the polling thread and the click listeners.
        BroadcastManager.unregisterLocalReceiver(receiverPlayListReplaced);
        BroadcastManager.unregisterLocalReceiver(receiverSourceIdChanged);
        BroadcastManager.unregisterLocalReceiver(stateChanged);

        commandManager.clear();
        getPlayerPagerAdapter().setViewPagerContentsCallback(null);

        stopRefreshTimeTrackThread();
        ViewUtils.unBindListeners(this);

        super.onDetachedFromWindow();
    }

    /**
     * Returns the PlayerPagerAdapter behind the infinite wrapper, which is the adapter that holds
     * the ContentInfo pages.
     */
    private PlayerPagerAdapter getPlayerPagerAdapter() {
        return (PlayerPagerAdapter) playerPager.getBaseAdapter();
    }

    /**
     * Runs 500 ms after a page selection and acts only if the pager still shows that position, so
     * intermediate pages of a fast swipe are ignored. It maps an infinite-scroll position back to
     * a real index and looks up that page's source id. Then it either asks the player to switch
     * tracks or, if the player already has that id, just refreshes the UI. It returns true
     * whenever the position still matches, even when the page has no source id.
     */
    private boolean playTrackByPosition(int position) {
        if (position == playerPager.getCurrentItem()) {
            // searching sourceId in PlayerPagerAdapter
            // because AudioPlayer playlist can be changed after playTrackByPosition command
            InfinitePagerAdapter infinitePagerAdapter = playerPager.getInfinitePagerAdapter();
            int infinityPosition = position;
            if (infinitePagerAdapter.isInfinityScroll()) {
                infinityPosition = infinitePagerAdapter.getRealPosition(position);
            }

            String sourceId = getPlayerPagerAdapter().getSourceIdByPosition(infinityPosition);
            if (!StringUtils.isEmpty(sourceId)) {
                if (!StringUtils.equals(AudioPlayer.getInstance().getSourceId(), sourceId)) {
                    // Switching the source runs off the UI thread; this method does not update the
                    // UI itself in that branch.
                    Executor.runInBackgroundAsync(() -> {
                        AudioPlayer.getInstance().setSourceId(sourceId);
                    });
                } else {
                    updatePlayingUI(sourceId, true);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Debounces page selection. isInProgress stays true until the delayed call runs, and while it
     * is true updatePlayingUI does nothing, so a player event cannot pull the pager back in the
     * middle of a swipe.
     */
    final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            isInProgress = true;

            Executor.runInUIThreadAsync(() -> {
                playTrackByPosition(position);
                isInProgress = false;
            }, 500);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Returns 1 minus the fractional part of |position|. For example, 0 gives 1, -0.3 gives 0.7
     * and 0.75 gives 0.25, so a page's factor falls as it moves away from the centre.
     */
    private static float getScaleFactor(float position) {
        float positionAbs = Math.abs(position);
        return  1 - (positionAbs - (float) Math.floor(positionAbs));
    }

    /**
     * @param offset page offset, from -1 to 1
     */
    public void onProgress(PlayerPagerAdapter.ContentInfo contentInfo, float offset) {
        // Ignores pages one or more full page widths away, and pages whose source id has been
        // cleared, for example by resetAudioPlayer.
        if (offset <= -1 || offset >= 1) {
            return;
        }

        if (StringUtils.isEmpty(contentInfo.sourceId)) {
            return;
        }

        // A page counts as current while it is less than half a page from the centre. That choice
        // decides whether it drives the "current" thumbnail, title and time views or the "next"
        // ones.
        boolean isCurr = (Math.abs(offset) < 0.5f);
        float scaleFactor = getScaleFactor(offset);


        View layout = contentInfo.getLayout();
        // Example: an offset of 0.2 gives a scaleFactor of 0.8 and a layout scale of 0.4 + 0.6 *
        // 0.8 = 0.88, while an offset of 0.5 gives 0.5 and a scale of 0.7.
        float scaleFactorNew = ANIMATION_SCALE_MAIN_COVER + ANIMATION_NEW_BG_DURATION * scaleFactor;
        scaleView(layout, scaleFactorNew);


        float thumbnailAlpha;
        ImageView largeThumb = isCurr ? this.largeThumbCurr : this.largeThumbNext;
        setLargeThumbnail(contentInfo, largeThumb);
        // The current thumbnail is hidden below a scaleFactor of 0.4, fully shown at 1, and
        // otherwise uses scaleFactor as its alpha. The next thumbnail stays fully opaque until
        // scaleFactor reaches 1, where it becomes transparent.
        if (scaleFactor < (ANIMATION_SCALE_MAIN_COVER)) {
            thumbnailAlpha = isCurr ? 0 : 1;
        }
        else if (scaleFactor >= 1) {
            thumbnailAlpha = isCurr ? 1 : 0;
        } else {
            thumbnailAlpha = isCurr ? scaleFactor : 1;
        }
        largeThumb.setAlpha(thumbnailAlpha);


        View playerTitleLayout = isCurr ? this.playerTitleLayoutCurr : this.playerTitleLayoutNext;
        PlayerStateTextView contentNameTxt = isCurr ? this.trackNameCurr : this.trackNameNext;
        ViewUtils.setText(contentNameTxt, contentInfo.getTitle());

        PlayerStateTextView contentArtistTxt = isCurr ? this.trackArtistCurr : this.trackArtistNext;
        ViewUtils.setText(contentArtistTxt, contentInfo.getArtist());

        PlayerStateTextView timeText = isCurr ? this.trackTimeCurr : this.trackTimeNext;

        float titleAlpha;
        // Example: an offset of 0.5 is not current and has a scaleFactor of 0.5. That lies between
        // 0.32 and 0.72, so the next title's alpha is 1 - 0.5 = 0.5; at an offset of 0.7 the
        // factor is about 0.3, below 0.32, so it stays at 1.
        if (scaleFactor < ANIMATION_NEW_TITLE_START_DELAY) {
            titleAlpha = isCurr ? 0 : 1;
        }
        else if (scaleFactor >= ANIMATION_NEW_TITLE_START_DELAY + (isCurr ? ANIMATION_NEW_TITLE_DURATION : ANIMATION_OLD_TITLE_DURATION)) {
            titleAlpha = isCurr ? 1 : 0;
        } else {
            titleAlpha = isCurr ? scaleFactor : 1 - scaleFactor;
        }
        playerTitleLayout.setAlpha(titleAlpha);
        timeText.setAlpha(titleAlpha);

        // favourite button follows the current page
        if (isCurr) {
            // The like button shrinks with the current page, and its liked state is read again for
            // the page under it, so swiping shows the right icon for each track.
            scaleView(favBtn, scaleFactor);
            boolean isLiked = LikeFileController.getInstance().isLiked(contentInfo.sourceId);
            setFavourite(isLiked, false);
        }
    }

    public void startRefreshTimeTrackThread() {
        // Runs only if no polling thread exists and this view is visible. It always refreshes the
        // mode and progress once, then creates the thread only if the player is playing or
        // preparing.
        if (refreshTimeTrackThread == null && getVisibility() == VISIBLE) {
            updateUIPlayerMode();

            Executor.runInUIThreadAsync(() -> {
               refreshProgress();
            });
            Executor.runInBackgroundAsync(() -> {
                if (AudioPlayer.getInstance().isPlayingOrPreparing()) {
                    // Uses the same monitor as the synchronized stopRefreshTimeTrackThread, and
                    // checks the field again inside it, so two concurrent starts cannot create two
                    // threads.
                    synchronized (PlayerLayout.this) {
                        if (refreshTimeTrackThread == null) {
                            refreshTimeTrackThread = new RefreshThread(this);
                            refreshTimeTrackThread.start();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Polling runs only while the window has focus, so it pauses when a dialog or another
        // window takes focus.
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            startRefreshTimeTrackThread();
        } else {
            stopRefreshTimeTrackThread();
        }
    }

    /**
     * Interrupts and drops the thread, then posts one last progress refresh so the display shows
     * the position at the moment polling stopped.
     */
    public synchronized void stopRefreshTimeTrackThread() {
        if (refreshTimeTrackThread != null) {
            refreshTimeTrackThread.interrupt();
            refreshTimeTrackThread = null;
        }

        Executor.runInUIThreadAsync(() -> {
            refreshProgress();
        });
    }

    @Override
    public void onClick(final View v) {
        // The view id is read now, but the action is posted to the UI thread.
        final int id = v.getId();

        Executor.runInUIThreadAsync(() -> {
            switch (id) {
                case R.id.shuffle:
                    // The pager is hidden while keeping its layout space, the adapter is rebuilt
                    // with the new shuffle order, and the pager is shown again once the UI has
                    // been resynced to the player's position.
                    ViewUtils.setVisibleNoGone(playerPager, false);
                    // The new shuffle state is read from the button, which the caller changes
                    // through setShuffleMode.
                    AudioPlayer.getInstance().setShuffleMode(shuffleButton.isOnShuffleMode());
                    playerPager.getAdapter().notifyDataSetChanged();

                    if (playerListener != null) {
                        playerListener.onShuffle();
                    }
                    updatePlayingUI();
                    ViewUtils.setVisible(playerPager, true);
                    showShuffleToast();
                    break;

                case R.id.repeat:
                    ViewUtils.setVisibleNoGone(playerPager, false);
                    // Only the pager's infinite scrolling is changed here to match the player's
                    // current repeat mode; this branch does not write the repeat mode itself.
                    playerPager.setInfinityScroll(AudioPlayer.getInstance().getRepeatMode() != IMediaPlayer.RepeatMode.REPEAT_OFF);
                    updatePlayingUI();
                    ViewUtils.setVisible(playerPager, true);
                    showRepeatModeToast();
                    break;

                case R.id.streaming_content:
                    if (playerListener != null) {
                        playerListener.onStreaming();
                    }
                    break;

                case R.id.more:
                    if (playerListener != null) {
                        playerListener.onShowMenu(popupHack);
                    }
                    break;

                case R.id.addToPlaylist:
                    if (playerListener != null) {
                        playerListener.onAddToPlaylistTrack();
                    }
                    break;

                case R.id.close:
                    if (playerListener != null) {
                        playerListener.onClose();
                    }
                    break;

                case R.id.player_play:
                    togglePlay();
                    break;

                case R.id.player_next_track:
                    // Moves the pager rather than calling the player directly; if the page
                    // changes, onPageSelected handles the track switch.
                    playerPager.nextPage(true);
                    break;

                case R.id.player_prev_track:
                    playerPager.prevPage(true);
                    break;

                case R.id.fav:
                    if (playerListener != null) {
                        // The like icon is not changed here; it is refreshed later through
                        // updateFavButton and onProgress from LikeFileController.
                        boolean isFavourite = !playerListener.isFavourite();
                        GoogleAnalyticsUtils.getInstance().eventAction("Player - Extended", isFavourite ? "Like" : "Unlike");

                        playerListener.onFavourite(AudioPlayer.getInstance().getCurrentTrack(), isFavourite);
                    }
                    break;

                default:
                    break;
            }
        });
    }

    private void showRepeatModeToast() {
        GoogleAnalyticsUtils.getInstance().eventAction("Player - Extended", "Repeat");

        // Picks the toast text for REPEAT_OFF or REPEAT_ONE, and uses the repeat-all text for any
        // other mode.
        int strRes = AudioPlayer.getInstance().getRepeatMode() == IMediaPlayer.RepeatMode.REPEAT_OFF ?
                R.string.repeat_off :
                AudioPlayer.getInstance().getRepeatMode() == IMediaPlayer.RepeatMode.REPEAT_ONE ?
                        R.string.repeat_one : R.string.repeat_all;

        ViewUtils.showToast(strRes);
    }

    private void showShuffleToast() {
        ViewUtils.showToast(AudioPlayer.getInstance().isShuffleMode() ? R.string.shuffle_on : R.string.shuffle_off);
    }

    public void setPlayerListener(OnPlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    public void updateTitle(PlayerPagerAdapter.ContentInfo contentInfo) {
        // Only the page whose source id matches the player's current one may write the shared
        // title labels; the same check guards the fav button and the large thumbnail.
        if (isCurrentContentInfo(contentInfo)) {
            ViewUtils.setText(trackNameCurr, contentInfo.getTitle());
            ViewUtils.setText(trackArtistCurr, contentInfo.getArtist());
        }
    }

    public void updateFavButton(PlayerPagerAdapter.ContentInfo contentInfo) {
        if (isCurrentContentInfo(contentInfo)) {
            boolean isLiked = LikeFileController.getInstance().isLiked(contentInfo.sourceId);
            setFavourite(isLiked, false);
        }
    }

    public void updateLargeThumbnail(PlayerPagerAdapter.ContentInfo contentInfo, boolean force) {
        // While a swipe or the 500 ms selection delay is in progress, onProgress owns the large
        // thumbnails, so non-forced updates are skipped to avoid overwriting them mid-swipe.
        if (force || !isInProgress()) {
            if (isCurrentContentInfo(contentInfo)) {
                setLargeThumbnail(contentInfo, largeThumbCurr);
            }
        }
    }

    public void updateSmallThumbnail(PlayerPagerAdapter.ContentInfo contentInfo) {
        RoundedImageView smallThumb = contentInfo.getSmallThumb();
        if (smallThumb != null) {
            // Falls back to the placeholder drawable when the page's small bitmap has not loaded
            // yet.
            if (contentInfo.mSmallBitmap != null) {
                smallThumb.setImageDrawable(contentInfo.mSmallBitmap);
            } else {
                smallThumb.setImageDrawable(ViewUtils.getDrawable(R.drawable.placeholder_1));
            }
        }
    }

    public void refreshData() {
        // Throttled under a fixed key with a 100 ms window, so bursts of refresh requests cause
        // fewer adapter rebuilds.
        Executor.runInUIThreadThrottle(() -> {
            if (playerPager != null && playerPager.getAdapter() != null) {
                playerPager.getAdapter().notifyDataSetChanged();
            }
        }, "PlayerLayout.refreshData", 100);
    }

    private void initProgress(PlayerPagerAdapter.ContentInfo contentInfo) {
        // Attaches play/pause tapping and seeking only to the page of the playing track; every
        // other page has these listeners removed and its seek bar hidden.
        Executor.runInUIThread(() -> {
            ImageView smallThumb = contentInfo.getSmallThumb();
            CircleSeekBar progress = contentInfo.getProgress();
            View layout = contentInfo.getLayout();

            if (progress != null) {
                progress.setDistanceFromTouchEnabled(true);
            }

            // update subscribers
            if (isCurrentContentInfo(contentInfo)) {
                Log.d(TAG, "Update listeners");
                if (layout != null) {
                    // Resets the current page to full size, in case a swipe transform left it
                    // scaled down.
                    scaleView(layout, 1.0f);
                }

                // Shows the placeholder time until the player is prepared and reports a positive
                // duration.
                if (!refreshChangeTime()) {
                    showNoTime();
                }
                if (smallThumb != null) {
                    smallThumb.setOnClickListener(thumbOnClickListener);
                }
                if (progress != null) {
                    progress.setOnSeekBarChangeListener(progressOnCircleSeekBarChangeListener);
                }

                Executor.runInUIThreadAsync(() -> {
                    refreshProgress();
                });
            }
            else {
                Log.d(TAG, "Content info mismatch");
                if (smallThumb != null && smallThumb.hasOnClickListeners()) {
                    smallThumb.setOnClickListener(null);
                }
                if (progress != null) {
                    progress.setOnSeekBarChangeListener(null);
                    ViewUtils.setVisible(progress, false);
                }
            }
        });
    }


    public void refreshUI() {
        // Resyncs the pager and contents with the player and then redraws the seek bar and time
        // labels.
        Executor.runInUIThreadAsync(() -> {
            updatePlayingUI();
            refreshProgress();
        });
    }

    /**
     * Tapping the small cover on the current page toggles between play and pause.
     */
    private final OnClickListener thumbOnClickListener =  v -> togglePlay();

    private void togglePlay() {
        Executor.runInUIThreadAsync(() -> {
            // Polling stops before pausing, so no further progress refreshes run while paused.
            if (AudioPlayer.getInstance().isPlayingOrPreparing()) {
                stopRefreshTimeTrackThread();
                AudioPlayer.getInstance().pause();
            } else {
                AudioPlayer.getInstance().start();
            }
        });
    }

    private void updateUIPlayerMode() {
        // Applies the play or pause arrangement without animation, based on the player's state at
        // the moment the runnable runs.
        Executor.runInUIThreadAsync(() -> {
            if (AudioPlayer.getInstance().isPlayingOrPreparing()) {
                playingMode(false);
            } else {
                pauseMode(false);
            }
        });
    }

    /**
     * The mode most recently applied. Each mode method returns early when asked for the mode
     * already set, so repeated state events do not replay animations. nextTrack, prevTrack and
     * repeatTrack use it to decide whether to start playback, and the seek bar stores it in its
     * tag while the user drags.
     */
    private ICommand.Command currentCommand;

    private void playingMode(boolean animate) {
        // Playing arrangement: the play, next, previous and scroll-time views are hidden, and the
        // header, footer, shuffle, repeat, time and like views are shown.
        Log.d(TAG, "playingMode");

        if (currentCommand != null && currentCommand == ICommand.Command.PLAY) {
            return;
        }

        currentCommand = ICommand.Command.PLAY;
        commandManager.execute(currentCommand);

        if (animate) {
            // Crossfades the masks only when they are not already in the playing arrangement
            // (maskThumb gone and maskThumbPlay visible). After the fade, maskThumb's alpha goes
            // back to 1 so a later setVisible shows it fully opaque.
            if (maskThumb.getVisibility() != View.GONE || maskThumbPlay.getVisibility() != View.VISIBLE) {

                AnimationUtils.alphaAnimation2(maskThumbPlay, ANIMATION_DURATION_PAUSE, 0, 1, null);
                AnimationUtils.alphaAnimation2(maskThumb, ANIMATION_DURATION_PAUSE, 1, 0, () -> {
                    ViewUtils.setVisible(maskThumb, false);
                    maskThumb.setAlpha(1.0f);
                });
            }
            AnimationUtils.hideAnimation(play, ANIMATION_DURATION_PAUSE);
            AnimationUtils.hideAnimation(nextTrack, ANIMATION_DURATION_PAUSE);
            AnimationUtils.hideAnimation(prevTrack, ANIMATION_DURATION_PAUSE);
            AnimationUtils.hideAnimation(trackTimeScroll, ANIMATION_DURATION_PAUSE);

            AnimationUtils.visibleAnimation(shuffleButton, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(repeatButton, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(trackTimeCurr, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(playerHeader, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(playerFooter, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(favBtn, ANIMATION_DURATION_PAUSE);
        } else {
            setButtonVisible(play, false);
            setButtonVisible(nextTrack, false);
            setButtonVisible(prevTrack, false);
            setButtonVisible(trackTimeScroll, false);

            ViewUtils.setVisible(maskThumb, false);
            ViewUtils.setVisible(maskThumbPlay, true);

            setButtonVisible(shuffleButton, true);
            setButtonVisible(repeatButton, true);
            setButtonVisible(trackTimeCurr, true);
            setButtonVisible(playerHeader, true);
            setButtonVisible(playerFooter, true);
            setButtonVisible(favBtn, true);
        }
    }

    private void pauseMode(boolean animate) {
        // Paused arrangement: it mirrors playingMode, with maskThumb shown and the play, next and
        // previous buttons visible.
        Log.d(TAG, "pauseMode");

        if (currentCommand != null && currentCommand == ICommand.Command.PAUSE) {
            return;
        }

        currentCommand = ICommand.Command.PAUSE;
        commandManager.execute(ICommand.Command.PAUSE);

        if (animate) {
            if (maskThumb.getVisibility() != View.VISIBLE || maskThumbPlay.getVisibility() != View.GONE) {

                AnimationUtils.alphaAnimation2(maskThumb, ANIMATION_DURATION_PAUSE, 0, 1, null);
                AnimationUtils.alphaAnimation2(maskThumbPlay, ANIMATION_DURATION_PAUSE, 1, 0, () -> {
                    ViewUtils.setVisible(maskThumbPlay, false);
                    maskThumbPlay.setAlpha(1.0f);
                });
            }

            AnimationUtils.hideAnimation(trackTimeScroll, ANIMATION_DURATION_PAUSE);

            AnimationUtils.visibleAnimation(shuffleButton, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(repeatButton, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(play, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(trackTimeCurr, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(playerHeader, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(playerFooter, ANIMATION_DURATION_PAUSE);

            // At the end of the pager the next button is shown dimmed to 0.15 alpha rather than
            // hidden; the previous button is treated the same way on the first page.
            AnimationUtils.visibleAnimation(nextTrack, playerPager.isLastPage() ? 0.15f : 1.0f, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(prevTrack, playerPager.isFirstPage() ? 0.15f : 1.0f, ANIMATION_DURATION_PAUSE);
            AnimationUtils.visibleAnimation(favBtn, ANIMATION_DURATION_PAUSE);
        } else {
            setButtonVisible(trackTimeScroll, false);

            ViewUtils.setVisible(maskThumbPlay, false);
            ViewUtils.setVisible(maskThumb, true);

            setButtonVisible(shuffleButton, true);
            setButtonVisible(repeatButton, true);
            setButtonVisible(play, true);
            setButtonVisible(trackTimeCurr, true);
            setButtonVisible(playerHeader, true);
            setButtonVisible(playerFooter, true);

            setButtonVisible(nextTrack, true);
            setButtonVisible(prevTrack, true);
            setButtonVisible(favBtn, true);
        }
    }

    /**
     * Hiding uses INVISIBLE so the controls keep their layout space. Showing resets alpha to 1,
     * because animations and setControlsEnabled leave other alpha values behind.
     */
    private void setButtonVisible(View button, boolean visible) {
        if (visible) {
            ViewUtils.setVisible(button, true);
            button.setAlpha(1.0f);
        } else {
            button.setVisibility(View.INVISIBLE);
        }
    }

    private void seekMode(boolean animate) {
        // Seek arrangement: only the large scroll-time label stays visible while the user drags
        // the seek bar. The masks are set directly even when animating.
        if (currentCommand != null && currentCommand == ICommand.Command.SEEK) {
            return;
        }

        currentCommand = ICommand.Command.SEEK;
        commandManager.execute(currentCommand);

        ViewUtils.setVisible(maskThumbPlay, true);
        ViewUtils.setVisible(maskThumb, false);

        if (animate) {
            AnimationUtils.visibleAnimation(trackTimeScroll, ANIMATION_DURATION_PAUSE);

            AnimationUtils.hideAnimation(play, ANIMATION_DURATION_PAUSE);
            AnimationUtils.hideAnimation(shuffleButton, ANIMATION_DURATION_PAUSE);
            AnimationUtils.hideAnimation(repeatButton, ANIMATION_DURATION_PAUSE);

            AnimationUtils.hideAnimation(nextTrack, ANIMATION_DURATION_PAUSE);
            AnimationUtils.hideAnimation(prevTrack, ANIMATION_DURATION_PAUSE);

            AnimationUtils.hideAnimation(trackTimeCurr, ANIMATION_DURATION_PAUSE);
            AnimationUtils.hideAnimation(playerHeader, ANIMATION_DURATION_PAUSE);
            AnimationUtils.hideAnimation(playerFooter, ANIMATION_DURATION_PAUSE);
            AnimationUtils.hideAnimation(favBtn, ANIMATION_DURATION_PAUSE);
        } else {
            setButtonVisible(trackTimeScroll, true);

            setButtonVisible(play, false);
            setButtonVisible(shuffleButton, false);
            setButtonVisible(repeatButton, false);

            setButtonVisible(nextTrack, false);
            setButtonVisible(prevTrack, false);

            setButtonVisible(trackTimeCurr, false);
            setButtonVisible(playerHeader, false);
            setButtonVisible(playerFooter, false);
            setButtonVisible(favBtn, false);
        }
    }

    public boolean repeatTrack() {
        // Restarts the player only in PLAY mode, and always returns true.
        if (currentCommand == ICommand.Command.PLAY) {
            AudioPlayer.getInstance().start();
        }
        return true;
    }

    private void resetAudioPlayer() {
        // Stops polling, resets the current page's seek bar to an indeterminate state, shows the
        // placeholder time and resets the player before a track change.
        stopRefreshTimeTrackThread();

        PlayerPagerAdapter.ContentInfo contentInfo = getContentInfo(AudioPlayer.getInstance().getSourceId(), getPlayerPagerAdapter().getCurrentPagePosition());
        if (contentInfo != null) {
            // Clearing the id makes isCurrentContentInfo and the id check in refreshProgress fail
            // for this page, and makes onProgress skip it, until the adapter sets the id again.
            contentInfo.sourceId = "";
            CircleSeekBar progress = contentInfo.getProgress();
            if (progress != null) {
                progress.setIndeterminate(true);
                progress.setMax(1);
                progress.setProgress(0);
                progress.setSecondProgress(0);
            }
        }

        showNoTime();
        AudioPlayer.getInstance().reset();
    }

    private boolean isDirectionNext = true;

    public boolean nextTrack() {
        // Does nothing and returns false when the player refuses to move. Otherwise it resets the
        // old track and, only if the last mode was PLAY, shows the loading state and starts the
        // new one.
        isDirectionNext = true;
        if (AudioPlayer.getInstance().nextTrack()) {
            resetAudioPlayer();

            if (currentCommand == ICommand.Command.PLAY) {
                setLoadingStateUI();
                AudioPlayer.getInstance().start();
            }

            if (playerListener != null) {
                playerListener.onNextTrack();
            }

            return true;
        }

        return false;
    }

    public boolean prevTrack() {
        // Mirror of nextTrack that moves backwards in the playlist.
        isDirectionNext = false;
        if (AudioPlayer.getInstance().previousTrack()) {
            resetAudioPlayer();

            if (currentCommand == ICommand.Command.PLAY) {
                setLoadingStateUI();
                AudioPlayer.getInstance().start();
            }

            if (playerListener != null) {
                playerListener.onPrevTrack();
            }

            return true;
        }

        return false;
    }

    private long refreshProgress() {
        // Returns the delay, in milliseconds, that RefreshThread sleeps before the next call;
        // every path returns 1000. It changes nothing while the view is hidden, while the current
        // page has no seek bar, or while that page's id differs from the player's.
        if (getVisibility() != VISIBLE) {
            return 1000;
        }

        AudioPlayer audioPlayer = AudioPlayer.getInstance();

        PlayerPagerAdapter.ContentInfo contentInfo = getContentInfo(AudioPlayer.getInstance().getSourceId(), getPlayerPagerAdapter().getCurrentPagePosition());
        if (contentInfo == null || contentInfo.getProgress() == null || !StringUtils.equals(audioPlayer.getSourceId(), contentInfo.sourceId)) {
            return 1000;
        }

        if (audioPlayer.isPreparing()) {
            setLoadingStateUI();
            return 1000;
        }

        CircleSeekBar progress = contentInfo.getProgress();
        // Milliseconds are cut down to whole seconds by integer division; for example, 215900 ms
        // becomes 215 s.
        int duration = (int) (audioPlayer.getDuration() / 1000);
        if (audioPlayer.isPlayerPrepared()) {
            int currentPosition = (int) (audioPlayer.getCurrentPosition() / 1000);
            if (duration > 0) {
                changeTime(currentPosition, duration);

                // The seek bar is written only when the displayed second has changed, which avoids
                // redundant updates on every one-second poll.
                if (progress.getProgress() != currentPosition) {
                    progress.setMax(duration);
                    progress.setProgress(currentPosition);
                }

                int buffering = audioPlayer.getBufferingPercent();
                // Buffering is converted from a percentage to seconds, multiplying before dividing
                // so integer division keeps precision; for example, 37 * 215 / 100 = 79.
                progress.setSecondProgress(buffering * duration / 100);
                progress.setIndeterminate(false);
            } else {
                // With no known duration, only the elapsed time is shown and the seek bar spins.
                changeTime(currentPosition);
                showProgressAsIndeterminate(progress);
            }
        } else {
            showProgressAsIndeterminate(progress);
            showNoTime();
        }

        ViewUtils.setVisible(progress, true);
        return 1000;
    }

    private void showProgressAsIndeterminate(CircleSeekBar progress) {
        // Resets the seek bar to a spinning state with a range of 0 to 1 and no progress or
        // buffer.
        progress.setIndeterminate(true);
        progress.setMax(1);
        progress.setProgress(0);
        progress.setSecondProgress(0);
    }

    private void setLoadingStateUI() {
        // Marks the current page's seek bar as loading and replaces the time label with the
        // loading text; the labels stay that way until the next progress refresh.
        PlayerPagerAdapter.ContentInfo contentInfo = getContentInfo(AudioPlayer.getInstance().getSourceId(), getPlayerPagerAdapter().getCurrentPagePosition());
        if (contentInfo != null) {
            CircleSeekBar progress = contentInfo.getProgress();
            if (progress != null) {
                progress.setIndeterminate(true);
                ViewUtils.setVisible(progress, true);
            }
        }
        if (trackTimeCurr != null) {
            ViewUtils.setText(trackTimeCurr, R.string.player_loading);
        }
    }

    private boolean refreshChangeTime() {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // Writes the time labels and returns true only when the player is prepared and reports a
        // positive duration; otherwise it writes nothing.
        int duration = (int) (audioPlayer.getDuration() / 1000);
        if (audioPlayer.isPlayerPrepared() && duration > 0) {
            int currentPosition = (int) (audioPlayer.getCurrentPosition() / 1000);
            changeTime(currentPosition, duration);
            return true;
        }
        return false;
    }

    private void changeTime(int currentTime, int duration) {
        // Fills both the normal and the scroll time labels with "current / total", for example
        // secondsToTime(65) + " / " + secondsToTime(215).
        String currTime = ConvertUtils.secondsToTime(currentTime);
        String max = ConvertUtils.secondsToTime(duration);
        String time = currTime + " / " + max;

        ViewUtils.setText(trackTimeCurr, time);
        ViewUtils.setText(trackTimeScroll, time);
    }

    private void changeTime(int currentTime) {
        // Used when the duration is unknown: both labels show only the elapsed time.
        String currTime = ConvertUtils.secondsToTime(currentTime);
        String time = currTime;

        ViewUtils.setText(trackTimeCurr, time);
        ViewUtils.setText(trackTimeScroll, time);
    }

    private void showNoTime() {
        // Both halves are secondsToTime(-1), so whatever ConvertUtils returns for a negative value
        // becomes the "no time" text.
        String currTime = ConvertUtils.secondsToTime(-1);
        String max = ConvertUtils.secondsToTime(-1);
        String time = currTime + " / " + max;

        ViewUtils.setText(trackTimeCurr, time);
        ViewUtils.setText(trackTimeScroll, time);
    }

    private final BroadcastReceiver receiverPlayListReplaced = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the pages for the new playlist and then runs an animated sync to the
            // player's position.
            Executor.runInUIThreadAsync(() -> {
                if (playerPager != null && playerPager.getAdapter() != null) {
                    playerPager.getAdapter().notifyDataSetChanged();

                    updatePlayingUI(true);
                }
            });
        }
    };

    private final BroadcastReceiver receiverSourceIdChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the contents of every page showing the player's current source id, without
            // moving the pager.
            Executor.runInUIThreadAsync(() -> {
               updatePlayingUI(AudioPlayer.getInstance().getSourceId());
            });
        }
    };

    private final BroadcastReceiver stateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Player state changes are handled by updatePlayingState, which throttles them.
            updatePlayingState();
        }
    };

    protected void updatePlayingState() {
        // Throttled for 500 ms under a key that includes this instance's hash code, so each layout
        // throttles separately. The state is read on a background thread, and the mode change is
        // posted back to the UI thread. Mode changes animate only while the bottom player is
        // expanded.
        Executor.runInUIThreadThrottle(new RunnableOnView(this) {
            @Override
            public void run(Object view) {
                Executor.runInBackgroundAsync(() -> {
                    AudioPlayer audioPlayer = AudioPlayer.getInstance();

                    if (audioPlayer.isPlayingOrPreparing()) {
                        startRefreshTimeTrackThread();
                    } else {
                        stopRefreshTimeTrackThread();
                    }

                    switch (audioPlayer.getState()) {
                        case STATE_ERROR:
                        case STATE_RESOLVE_ERROR:
                        // Errors and completion only reset the direction flag; they leave the
                        // current mode in place.
                        case STATE_PLAYBACK_COMPLETED: {
                                isDirectionNext = true;
                            }
                            break;

                        case STATE_PAUSED:
                        case STATE_STOPPED:
                        case STATE_INITIALIZED: {
                                Executor.runInUIThreadAsync(new RunnableOnView(PlayerLayout.this) {
                                    @Override
                                    public void run(Object view) {
                                        // The paused, stopped and initialized states all show the
                                        // paused arrangement.
                                        pauseMode(mBottomPlayerView != null && mBottomPlayerView.isExpanded());
                                    }
                                });
                            }
                            break;

                        case STATE_RESOLVING:
                        case STATE_PREPARING:
                        case STATE_STARTED: {
                                Executor.runInUIThreadAsync(new RunnableOnView(PlayerLayout.this) {
                                    @Override
                                    public void run(Object view) {
                                        // The resolving, preparing and started states show the
                                        // playing arrangement and then resync the pager with
                                        // animation.
                                        playingMode(mBottomPlayerView != null && mBottomPlayerView.isExpanded());
                                        updatePlayingUI(true);
                                    }
                                });
                            }
                            break;
                    }
                });
            }
        }, "PlayerLayout.updatePlayingState@" + hashCode(), 500);
    }

    public void setShuffleMode(boolean isShuffleMode) {
        // Only updates the button's display; onClick is what pushes the button's state to the
        // player.
        shuffleButton.setShuffleMode(isShuffleMode);
    }

    private boolean isInProgress() {
        // True during the 500 ms selection delay or while the pager reports its own scroll in
        // progress.
        return isInProgress || playerPager.isInProgress();
    }

    public void updatePlayingUI() {
        updatePlayingUI(false);
    }

    /**
     * Set and cleared on the UI thread by onPageSelected and its delayed runnable.
     */
    private boolean isInProgress;

    public void updatePlayingUI(boolean needAnimate) {
        // Returns while a swipe is in progress, so a player event cannot snap the pager away from
        // the user's finger.
        if (isInProgress()) {
            return;
        }

        playerPager.setInfinityScroll(AudioPlayer.getInstance().getRepeatMode() != IMediaPlayer.RepeatMode.REPEAT_OFF);
        int position = AudioPlayer.getInstance().getPlaylistPosition();
        // Moves the pager only if the player's position is a valid page index. For example, with
        // 10 pages a position of 10 fails the check, and the adapter is refreshed instead.
        if (position >= 0 && position <= getPlayerPagerAdapter().getCount() - 1) {
            if (needAnimate) {
                // An animated sync wraps the jump in offAllListeners and onAllListeners on the
                // pager.
                playerPager.offAllListeners();
            }
            playerPager.setCurrentItem(position);
            if (needAnimate) {
                playerPager.onAllListeners();
            }
        } else {
            // AudioPlayer::getPlaylistPosition is not in [0..PlayerPagerAdapter::getCount], refresh the adapter
            getPlayerPagerAdapter().notifyDataSetChanged();
        }

        String sourceId = AudioPlayer.getInstance().getSourceId();
        updatePlayingUI(sourceId);
        refreshProgress();
    }

    public void updatePlayingUI(String sourceId) {
        updatePlayingUI(sourceId, false);
    }

    public void updatePlayingUI(String sourceId, boolean needAnimate) {
        // The infinite adapter may hold more than one page for the same source id, so every
        // matching page is updated. needAnimate is passed on as the force flag for the large
        // thumbnail.
        for (PlayerPagerAdapter.ContentInfo contentInfo : getContentInfos(sourceId)) {
            if (contentInfo != null) {
                updateContents(contentInfo);
                updateOtherViewsFromCurrent(contentInfo, needAnimate);
                setControlsEnabled();
            }
        }
    }

    public void onNeedUpdateThumbnail(String sourceId) {
        // Lets the adapter reload the thumbnail for pages showing this id.
        getPlayerPagerAdapter().needUpdateThumbnail(sourceId);
    }

    /**
     * Polls progress on the UI thread. It holds the layout only through a weak reference, so the
     * thread does not keep the view alive. It stops when interrupted or when the host activity
     * does not implement IPreviewableActivity.
     */
    private static class RefreshThread extends Thread {

        /**
         * Thread's own interrupt status is cleared when sleep throws, so this flag keeps the stop
         * request visible to isInterrupted.
         */
        private final AtomicBoolean isStopped = new AtomicBoolean(false);
        private WeakReference<PlayerLayout> reference;

        public RefreshThread(PlayerLayout playerLayout) {
            this.reference = new WeakReference<>(playerLayout);
        }

        @Override
        public void run() {
            try {
                // Holds the delay returned by refreshProgress. The UI runnable runs
                // asynchronously, so each sleep uses the value stored most recently, which may
                // come from the previous round.
                AtomicLong atomicLong = new AtomicLong(1000);
                IPreviewableActivity activity = null;
                do {
                    PlayerLayout playerLayout = reference.get();
                    if (playerLayout != null) {
                        activity = playerLayout.getPreviewableActivity();
                        if (activity != null && !isInterrupted()) {
                            ((Activity) activity).runOnUiThread(() -> {
                                atomicLong.set(playerLayout.refreshProgress());
                            });
                        }
                        // Calling interrupt() during this sleep throws InterruptedException, which
                        // ends the loop quietly.
                        Thread.sleep(atomicLong.get());
                    }
                } while (activity != null && !isInterrupted());
            } catch (InterruptedException e) {
            }
        }

        @Override
        public boolean isInterrupted() {
            return super.isInterrupted() || isStopped.get();
        }

        @Override
        public void interrupt() {
            isStopped.set(true);
            super.interrupt();
        }
    }

    private IPreviewableActivity getPreviewableActivity() {
        // Returns null when the hosting activity does not implement IPreviewableActivity, and the
        // polling loop then ends.
        Activity activity = ViewUtils.getParentActivity(this);
        if (activity instanceof IPreviewableActivity) {
            return (IPreviewableActivity) activity;
        }

        return null;
    }

    /**
     * Written only under the PlayerLayout monitor, in stopRefreshTimeTrackThread and the creation
     * block; startRefreshTimeTrackThread also reads it without the lock as a quick first check.
     */
    private RefreshThread refreshTimeTrackThread = null;

    final ViewPager.PageTransformer pageTransformer = (page, position) -> {
        // Skips per-frame updates while the infinite adapter is changing items. Pages without a
        // ContentInfo tag are left alone.
        if (!playerPager.getInfinitePagerAdapter().isItemChanging()) {
            PlayerPagerAdapter.ContentInfo contentInfo = (PlayerPagerAdapter.ContentInfo) page.getTag(R.id.tag_content_info);
            if (contentInfo != null) {
                onProgress(contentInfo, position);
            }
        }
    };

    private final CircleSeekBar.OnCircleSeekBarChangeListener progressOnCircleSeekBarChangeListener = new CircleSeekBar.OnCircleSeekBarChangeListener() {
        @Override
        public void onProgressChanged(CircleSeekBar circleSeekBar, int progress, boolean fromUser) {
            // Only user drags update the labels; while dragging, the time labels show the seek
            // bar's position against the full duration.
            if (fromUser) {
                int duration = (int) (AudioPlayer.getInstance().getDuration() / 1000);
                if (AudioPlayer.getInstance().isPlayerPrepared() && duration > 0) {
                    int currentTime = circleSeekBar.getProgress();
                    changeTime(currentTime, duration);
                }

                seekMode(false);
            }
        }

        @Override
        public void onStartTrackingTouch(CircleSeekBar circleSeekBar) {
            // Polling stops so it cannot overwrite the dragged position. The mode before the drag
            // is saved in the seek bar's tag as a string, so onStopTrackingTouch can restore it.
            stopRefreshTimeTrackThread();

            ICommand.Command command = currentCommand;
            if (command != null) {
                circleSeekBar.setTag(command.toString());
            }
            seekMode(false);
        }

        @Override
        public void onSecondProgressChanged(CircleSeekBar circleSeekBar, int secondProgress, boolean fromUser) {

        }

        @Override
        public void onStopTrackingTouch(CircleSeekBar circleSeekBar) {
            // The seek bar works in seconds and the player in milliseconds; for example, 95
            // becomes 95000L, and the long literal keeps the multiplication in long arithmetic.
            AudioPlayer.getInstance().seekTo(circleSeekBar.getProgress() * 1000L);
            // Restores the saved PLAY or PAUSE mode. With no tag, neither branch runs and the seek
            // arrangement remains until the next state change. currentCommand is SEEK at this
            // point, so the mode method does not return early.
            if (StringUtils.equals(ICommand.Command.PLAY.toString(), (String) circleSeekBar.getTag())) {
                playingMode(false);
            } else if (StringUtils.equals(ICommand.Command.PAUSE.toString(), (String) circleSeekBar.getTag())) {
                pauseMode(false);
            }

            // Polling restarts after the drag, if the player is playing or preparing.
            startRefreshTimeTrackThread();
        }
    };

    private static void scaleView(View view, float f) {
        // Does nothing for a null view and skips setters whose value is already equal, since
        // onProgress calls it on every scroll frame.
        if (view != null) {
            if (view.getScaleX() != f) {
                view.setScaleX(f);
            }
            if (view.getScaleY() != f) {
                view.setScaleY(f);
            }
        }
    }

    public void setBottomPlayerView(BottomPlayerView mBottomPlayerView) {
        this.mBottomPlayerView = mBottomPlayerView;
    }

    private ArrayList<PlayerPagerAdapter.ContentInfo> getContentInfos(String sourceId) {
        // An empty id returns an empty list without asking the adapter, so updatePlayingUI then
        // does nothing.
        if (!StringUtils.isEmpty(sourceId)) {
            return getPlayerPagerAdapter().getContentInfos(sourceId);
        }
        return new ArrayList<>();
    }

    private PlayerPagerAdapter.ContentInfo getContentInfo(String sourceId, int position) {
        // An empty id returns null without asking the adapter; every caller checks for null.
        if (!StringUtils.isEmpty(sourceId)) {
            return getPlayerPagerAdapter().getContentInfo(sourceId, position);
        }
        return null;
    }

    @Override
    public void updateContents(PlayerPagerAdapter.ContentInfo contentInfo) {
        // Loads the page's data asynchronously, and initProgress runs only after the thumbnail,
        // title and like state are loaded.
        updateContentInfoFromTrack(contentInfo, () -> {
            initProgress(contentInfo);
        });

        // The page count is cached, starting at -1 so the first call always refreshes, and the
        // adapter is refreshed whenever the count differs from the last call.
        if (currentTracksCount < 0 || currentTracksCount != getPlayerPagerAdapter().getCount()) {
            currentTracksCount = getPlayerPagerAdapter().getCount();
            Executor.runInUIThreadAsync(() -> {
               getPlayerPagerAdapter().notifyDataSetChanged();
            });
        }
    }

    /**
     * Page count seen by the last updateContents call; -1 means it has not been called yet.
     */
    private int currentTracksCount = -1;

    private void updateContentInfoFromTrack(PlayerPagerAdapter.ContentInfo contentInfo, Runnable callback) {
        String sourceId = contentInfo.sourceId;
        if (StringUtils.isNotEmpty(sourceId)) {
            // Throttled per source id for 500 ms. Each stage checks again that the page still
            // holds the same id, because pages are reused and resetAudioPlayer can clear the id in
            // between. The thumbnail target is created only once per page.
            Executor.runInUIThreadThrottle(() -> {
                if (StringUtils.equals(contentInfo.sourceId, sourceId)) {
                    if (contentInfo.mThumbTarget == null) {
                        contentInfo.mThumbTarget = PlayerPagerAdapter.getThumbTarget(contentInfo, PlayerLayout.this);
                    }

                    Executor.runInBackgroundAsync(() -> {
                        if (StringUtils.equals(contentInfo.sourceId, sourceId)) {
                            // Thumbnail loading runs off the UI thread; title, like state and the
                            // callback are then applied back on it.
                            PlayerPagerAdapter.updateThumbnail(contentInfo);
                            Executor.runInUIThreadAsync(() -> {
                                updateTitle(contentInfo);
                                updateFavButton(contentInfo);
                                callback.run();
                            });
                        }
                    });
                }
            }, "PlayerLayout.updateContentInfoFromTrack." + sourceId, 500);
        }
    }

    private boolean isCurrentContentInfo(PlayerPagerAdapter.ContentInfo contentInfo) {
        // A page is current when its id matches the player's source id.
        return StringUtils.equals(AudioPlayer.getInstance().getSourceId(), contentInfo.sourceId);
    }

    @Override
    public void thumbnailNeedUpdate(PlayerPagerAdapter.ContentInfo contentInfo) {
        // Updates the large thumbnail without forcing, so it is skipped mid-swipe, and always
        // refreshes the page's small thumbnail.
        Executor.runInUIThreadAsync(() -> {
            updateLargeThumbnail(contentInfo, false);
            updateSmallThumbnail(contentInfo);
        });
    }

    public void updateOtherViewsFromCurrent(PlayerPagerAdapter.ContentInfo cursor, boolean isNext) {
        // Refreshes the shared controls from the playing track: title, large thumbnail, shuffle,
        // like and repeat state. It also hides add-to-playlist when the page's folderType is 23.
        // Pages that are not current are ignored.
        if (isCurrentContentInfo(cursor)) {
            updateTitle(cursor);
            updateLargeThumbnail(cursor, isNext);

            setShuffleMode(AudioPlayer.getInstance().isShuffleMode());

            boolean isLiked = LikeFileController.getInstance().isLiked(cursor.sourceId);
            setFavourite(isLiked, false);
            repeatButton.setRepeatMode(AudioPlayer.getInstance().getRepeatMode());
            ViewUtils.setVisible(addToPlaylist, cursor.folderType != 23);
        }
    }

    private void setControlsEnabled() {
        // Dims the next button to 0.15 alpha on the last page and the previous button on the first
        // page; they stay clickable.
        nextTrack.setAlpha(playerPager.isLastPage() ? 0.15f : 1.0f);
        prevTrack.setAlpha(!playerPager.isFirstPage() ? 1.0f : 0.15f);
    }

    private void setLargeThumbnail(PlayerPagerAdapter.ContentInfo contentInfo, ImageView largeThumb) {
        // Cancels any pending Picasso load for the view, so a late download cannot replace the
        // bitmap set here. Without a large bitmap, the default placeholder is applied.
        if (contentInfo.mLargeBitmap != null) {
            Executor.runInUIThreadAsync(() -> {
                Picasso.with(PackageUtils.getAppContext()).cancelRequest(largeThumb);
                largeThumb.setImageDrawable(contentInfo.mLargeBitmap);
            });
        } else {
            BackgroundTransformation.setDefaultLargeThumbnail(largeThumb, R.drawable.placeholder_1);
        }
    }

    protected void setFavourite(final boolean isFavourite, boolean needAnimate) {
        // Animated: fades and shrinks the icon to half size, swaps the drawable at the low point,
        // then grows it back, with each half lasting ANIMATION_DURATION_FAVOURITE_CLICK.
        if (needAnimate) {
            AnimationUtils.alphaAndSizeAnimation(favBtn, ANIMATION_DURATION_FAVOURITE_CLICK, 0.f, 0.5f, 0.5f, new Runnable() {
                @Override
                public void run() {
                    favBtn.setImageDrawable(ViewUtils.getDrawable((isFavourite ? R.drawable.icon_player_fave_active : R.drawable.icon_player_fave_normal)));
                    AnimationUtils.alphaAndSizeAnimation(favBtn, ANIMATION_DURATION_FAVOURITE_CLICK, 1.f, 1f, 1f, null);
                }
            });
        } else {
            favBtn.setImageDrawable(ViewUtils.getDrawable((isFavourite ? R.drawable.icon_player_fave_active : R.drawable.icon_player_fave_normal)));
        }
    }
}
