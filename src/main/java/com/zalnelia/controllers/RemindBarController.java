/*
 * Shows or hides the backup reminder bar and records when it was shown. The view's gone state is
 * read on the calling thread, the decision is computed by Executor in the background, and the view
 * is changed back on the UI thread. The last show time lives in default shared preferences under
 * one key, written by saveShowingTime.
 */
package com.zalnelia.controllers;

import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.View;

import com.zalnelia.executor.Executor;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.BackupRemindBarView;

public class RemindBarController {


    public final static String ACTION_BACKUP_TURNED_ON = "ACTION_BACKUP_TURNED_ON";

    private static final String PREF_LAST_REMIND_SHOW = "last_remind_show_time";
    /**
     * Two weeks: 2 × 604,800,000 = 1,209,600,000 ms.
     */
    private static final long REMIND_DELAY = DateUtils.WEEK_IN_MILLIS * 2;

    public static void showRemindBar(final BackupRemindBarView backupRemindBarView) {
        // Read before switching threads, so it reflects the view's state at the time of the call.
        final boolean needToHideBanner = backupRemindBarView != null && backupRemindBarView.getVisibility() == View.GONE;
        tryToShowRemindBar(backupRemindBarView, needToHideBanner);
    }

    private static void tryToShowRemindBar(final BackupRemindBarView backupRemindBarView, final boolean needToHideBanner) {
        Executor.runInBackgroundAsync(() -> {
            final boolean needToShowBar = backupRemindBarView != null
                    && needToHideBanner
                    && needToShowRemindBar();

            // View changes must happen on the UI thread, so the result is handed back there.
            Executor.runInUIThreadAsync(() -> {
                if (needToShowBar) {
                    backupRemindBarView.setVisibility(View.VISIBLE);
                    // Once collapsed, the bar is set GONE, so a later showRemindBar call can pass
                    // the gone check again.
                    backupRemindBarView.setCollapseAnimationListener(animation -> {
                        backupRemindBarView.setVisibility(View.GONE);
                    });
                } else {
                    ViewUtils.setVisible(backupRemindBarView, false);
                }
            });
        });

    }

    private static long getLastRemindShowTime() {
        // Returns 0 when nothing has been saved yet.
        return PackageUtils.getDefaultSharedPreferences().getLong(PREF_LAST_REMIND_SHOW, 0);
    }

    private static void setLastRemindShowTime(long time) {
        final SharedPreferences.Editor editor = PackageUtils.getDefaultSharedPreferences().edit();
        editor.putLong(PREF_LAST_REMIND_SHOW, time);
        // apply writes to disk asynchronously; reads in this process see the new value right away.
        editor.apply();
    }

    public static void saveShowingTime() {
        setLastRemindShowTime(System.currentTimeMillis());
    }

    private static boolean needToShowRemindBar() {

        return false;
    }
}
