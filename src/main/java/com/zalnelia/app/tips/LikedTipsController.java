/*
 * Decides when to show the two liked-tips screens, and otherwise requests the generic TipsActivity
 * tips. Tip 1 is posted to the UI thread after a delay. Once its screen closes and broadcasts id
 * 1, the bottom generic tip follows. Tip 2 checks settings and playlist state on a background
 * thread before posting its launch to the UI thread. Each tip has its own boolean in default
 * shared preferences, set by LikedTipsActivity on close, and the condition getters read it to stop
 * the tip from reappearing.
 */
package com.zalnelia.app.tips;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalnelia.app.TipsActivity;
import com.zalnelia.cache.CacheSettings;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.ReceiversController;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.prefs.Properties_;
import com.zalnelia.runnable.IRunnableOnReceived;
import com.zalnelia.runnable.RunnableOnActivity;
import com.zalnelia.runnable.RunnableOnReceived;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.PackageUtils;

public class LikedTipsController {

    //region Constants

    private static final String PARAM_TIPS_ID = "PARAM_TIPS_ID";

    private static final String KEY_FIRST_TIPS_IS_SHOWED = "KEY_FIRST_TIPS_IS_SHOWED";
    private static final String KEY_SECOND_TIPS_IS_SHOWED = "KEY_SECOND_TIPS_IS_SHOWED";

    private static final String ACTION_SHOW_TIPS = "ACTION_SHOW_TIPS";

    //endregion

    //region Main actions

    public static void tryShowBottomTip(Activity activity, boolean isRestorePlayerState) {
        // The first liked tip takes the place of the bottom tip only when liked tips are on, tip 1
        // has not been closed and the player state is not being restored. In every other case the
        // generic bottom tip is requested directly.
        if (isLikedTipsEnabled() && !isShowedFirstTips() && !isRestorePlayerState) {
            showFirstTipIfNeed(activity, 1000);
        } else {
            TipsActivity.showTipIfNeed(activity, TipsActivity.TipsType.TIPS_BOTTOM, 1000, null);
        }
    }

    public static void tryShowOnPlayerTip(Activity activity, TipsActivity.IExpandable playerView,
                                          boolean isRestorePlayerState) {
        // The center tip is always requested. The second liked tip is also attempted only when the
        // player state is not being restored.
        TipsActivity.showTipIfNeed(activity, TipsActivity.TipsType.TIPS_CENTER, 1000, playerView);
        if (!isRestorePlayerState) showSecondTipIfNeed(activity, playerView, 1000);
    }

    public static void showFirstTipIfNeed(final Activity parentActivity, long delay) {
        // The same conditions are checked again inside the runnable, because the delay leaves time
        // for the tip to be closed or the setting to change.
        if (parentActivity != null && isLikedTipsEnabled() && !isShowedFirstTips()) {
            Runnable runnable = new RunnableOnActivity(parentActivity) {
                @Override
                public void run(Activity activity) {
                    if (isLikedTipsEnabled() && !isShowedFirstTips()) {
                        // Id 1 must match the key mapping in getTipsKey and the id checked in the
                        // receiver below.
                        activity.startActivity(LikedTipsActivity.intent(1, R.layout.first_liked_tips_activity));
                        // Registers a handler for ACTION_SHOW_TIPS through runOnReceivedOnce.
                        // LikedTipsActivity.finish sends that action with the tip id, and only id
                        // 1 starts the bottom generic tip, with no delay, so the two tips appear
                        // one after the other.
                        ReceiversController.runOnReceivedOnce(activity, ACTION_SHOW_TIPS, new IRunnableOnReceived() {
                            @Override
                            public void run(RunnableOnReceived receiver) {
                                Intent extraIntent = receiver.getIntent();
                                if (extraIntent != null && extraIntent.getIntExtra(PARAM_TIPS_ID, 0) == 1)
                                    TipsActivity.showTipIfNeed(activity, TipsActivity.TipsType.TIPS_BOTTOM, 0, null);
                            }
                        });
                    }
                }
            };
            Executor.runInUIThreadAsync(runnable, delay);
        }
    }

    public static void showSecondTipIfNeed(final Activity parentActivity,
                                           final TipsActivity.IExpandable playerView, long delay) {
        if (parentActivity != null) {
            // The checks run off the UI thread, and only the activity launch is posted back to the
            // UI thread.
            Runnable inBgRunnable = () -> {
                if (isLikedTipsEnabled() && !isShowedSecondTips() && checkOtherSettingsForSecondTips()) {
                    Runnable inUIRunnable = new RunnableOnActivity(parentActivity) {
                        @Override
                        public void run(Activity activity) {
                            // Expansion is checked again at launch time, because the player may
                            // have collapsed during the delay. A null playerView suppresses the
                            // tip.
                            if (playerView != null && playerView.isExpanded())
                                activity.startActivity(LikedTipsActivity.intent(2, R.layout.second_liked_tips_activity));
                        }
                    };
                    Executor.runInUIThreadAsync(inUIRunnable, delay);
                }
            };
            Executor.runInBackgroundAsync(inBgRunnable);
        }
    }

    //endregion

    //region Condition getters

    public static boolean isLikedTipsEnabled() {
        return CacheSettings.isLikedEnabled();
    }

    public static boolean isShowedFirstTips() {
        return PackageUtils.getDefaultSharedPreferences().getBoolean(KEY_FIRST_TIPS_IS_SHOWED, false);
    }

    public static boolean isShowedSecondTips() {
        return PackageUtils.getDefaultSharedPreferences().getBoolean(KEY_SECOND_TIPS_IS_SHOWED, false);
    }

    //endregion

    //region Helper methods

    public static void setShowedTips(int tipsId, boolean showed) {
        // Ids other than 1 and 2 make getTipsKey throw before anything is written.
        SharedPreferences.Editor editor = PackageUtils.getDefaultSharedPreferences().edit();
        editor.putBoolean(getTipsKey(tipsId), showed);
        editor.apply();
        editor.commit();
    }

    static void sendEvent(int tipsId) {
        // Sends the tip id under PARAM_TIPS_ID, the extra name the receiver in showFirstTipIfNeed
        // reads.
        BroadcastManager.action(ACTION_SHOW_TIPS).withExtra(PARAM_TIPS_ID, tipsId).send();
    }

    private static boolean checkOtherSettingsForSecondTips() {
        boolean hasFavoritesItem = FileProcessor.hasTracksInFavoritePlaylist();
        Properties_ prefs = PackageUtils.getAppProperties();
        // Counts as expanded only when both stored flags are true; a missing value counts as
        // false.
        boolean isExpanded = prefs.playerExpanded().getOr(false) && prefs.playerShown().getOr(false);
        // Tip 2 is wanted only while the player is expanded and the favorites playlist has no
        // tracks. For example, expanded with no favorite tracks gives true, while any favorite
        // track gives false.
        return isExpanded && !hasFavoritesItem;
    }

    private static String getTipsKey(int needTipsId) {
        // Maps 1 and 2 to their preference keys. Any other id, such as the 0 default from a
        // missing intent extra, throws IllegalArgumentException.
        switch (needTipsId) {
            case 1:
                return KEY_FIRST_TIPS_IS_SHOWED;
            case 2:
                return KEY_SECOND_TIPS_IS_SHOWED;
            default:
                throw new IllegalArgumentException("tips id unknown");
        }
    }

    //endregion
}
