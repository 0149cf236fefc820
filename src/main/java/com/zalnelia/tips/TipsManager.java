/*
 * Decides which tip an activity gets and records, in shared preferences, which rules have fired.
 * addRule registers rules but drops single-show rules already marked as shown. EventsLogger stores
 * counters and flags from app events, and most of its methods then call showTipIfNeeded. That call
 * does nothing while the activity still holds a tip; otherwise getCurrentTip asks the rules in
 * turn, records the chosen one and tracks its tip per activity until dismissed. Activities are
 * weak map keys, so an activity's entry can be collected once nothing else references it.
 */
package com.zalnelia.tips;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.View;

import com.zalnelia.tips.rules.FeedTabRule;
import com.zalnelia.tips.rules.NewUserFavoriteRule;
import com.zalnelia.tips.rules.NewUserSearchOverflowRule;
import com.zalnelia.tips.rules.NewUserUploadButtonRule;
import com.zalnelia.tips.rules.SearchOverflowUsageRule;
import com.zalnelia.tips.rules.ShareFolderUsageRule;
import com.zalnelia.tips.rules.UploadButtonUsageRule;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class TipsManager {
    /**
     * Suffix added to a rule's class simple name to form the key of its last-shown time.
     */
    private static final String PREFS_LAST_TIME_SHOWN = "_last_time_shown";
    private static final String TAG = "TipsManager";
    TipsPrefs_ tipsPrefs;
    /**
     * Tips currently held per activity; a non-empty list blocks new tips for that activity.
     */
    private WeakHashMap<Activity, List<Tip>> tipsMap = new WeakHashMap<>();
    /**
     * HashSet, so getCurrentTip visits rules in hash order, not in the order they were added.
     */
    private Set<IRule> rules = new HashSet<>();
    private EventsLogger eventsLogger = new EventsLogger();

    public static TipsManager getInstance() {
        // Goes through the generated singleton, always built on the application context.
        return TipsManager_.getInstance_(PackageUtils.getAppContext());
    }

    public TipsManager addRule(IRule rule) {
        // A single-show rule is skipped if the boolean under its class simple name is true.
        SharedPreferences tipPrefs = tipsPrefs.getSharedPreferences();
        if (rule.supportsMultipleShows() || !tipPrefs.getBoolean(rule.getClass().getSimpleName(), false))
            rules.add(rule);
        return this;
    }

    protected void addDefaultRules() {
        addRule(new NewUserUploadButtonRule());
        addRule(new NewUserFavoriteRule());
        addRule(new NewUserSearchOverflowRule());
        addRule(new FeedTabRule());
        addRule(new ShareFolderUsageRule());
        addRule(new SearchOverflowUsageRule());
        addRule(new UploadButtonUsageRule());
    }

    public void unregisterActivity(Activity activity) {
        // Each tip is dismissed, then the list is emptied but left in the map; an activity with no
        // entry is left alone.
        List<Tip> tips = tipsMap.get(activity);
        if (tips != null) {
            for (Tip tip : tips) {
                tip.dismiss();
            }
        } else {
            return;
        }

        tips.clear();
    }

    public void showTipIfNeeded(Activity activity) {
        List<Tip> tips = tipsMap.get(activity);
        // Only one tip per activity: a held tip stops the search.
        if (!(tips == null || tips.isEmpty())) {
            return;
        }

        Tip tip = getCurrentTip(activity);

        if (tip != null) {
            Log.i(TAG, "Showing Tip: " + tip);
        }
    }

    public EventsLogger getEventsLogger() {
        return eventsLogger;
    }

    /**
     * Creates the activity's list on first use. The dismiss listener removes the tip so the
     * activity can receive another. A hidden target puts the rule back into the in-memory set,
     * even if it was single-show and had been removed.
     */
    private void addTip(Activity activity, Tip tip, IRule rule) {
        List<Tip> tips = tipsMap.get(activity);
        if (tips == null) {
            tips = new ArrayList<Tip>(1);
            tipsMap.put(activity, tips);
        }
        final List<Tip> tipsList = tips;
        tip.setOnDismissListener(new Tip.OnDismissListener() {
            @Override
            public void onDismiss() {
                tipsList.remove(tip);
            }

            @Override
            public void onTargetViewHidden() {
                rules.add(rule);
            }
        });
        tips.add(tip);
    }

    private void onLoggedEvent(Activity activity) {
        showTipIfNeeded(activity);
    }

    private Tip getCurrentTip(Activity activity) {
        boolean tipsEnabled = PackageUtils.getAppProperties().tipsEnabled().get();
        if (tipsEnabled) {
            for (IRule rule : rules) {
                // The first rule whose canBeShown passes ends the loop. If its createTip returns
                // null, nothing is recorded and null is returned without trying other rules.
                if (rule.canBeShown(tipsPrefs, activity)) {
                    Tip tip = rule.createTip(activity, tipsPrefs);
                    if (tip != null) {
                        // Marks the rule as shown and stores the current time under its class
                        // simple name plus the suffix, in one asynchronous write.
                        tipsPrefs.getSharedPreferences()
                                 .edit()
                                 .putBoolean(rule.getClass().getSimpleName(), true)
                                 .putLong(rule.getClass().getSimpleName() + PREFS_LAST_TIME_SHOWN, System.currentTimeMillis())
                                 .apply();

                        tipsPrefs.lastTipShown().put(System.currentTimeMillis());
                        if (!rule.supportsMultipleShows()) {
                            rules.remove(rule);
                        }
                        addTip(activity, tip, rule);
                    }
                    return tip;
                }
            }
        } else Log.d(TAG, "Tips are disabled");
        return null;
    }

    public boolean isTipWasShown(String tag) {
        return tipsPrefs.getSharedPreferences().getBoolean(tag, false);
    }

    public long getLastTimeShown(String tag) {
        // When the rule has never been shown, the default is now plus one day, a time in the
        // future.
        return tipsPrefs.getSharedPreferences().getLong(tag + PREFS_LAST_TIME_SHOWN, System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
    }

    /**
     * The key is tag and name joined directly; for example, tag "A" and name "B" give "AB".
     */
    public void setBooleanProperty(String tag, String name, boolean value) {
        SharedPreferences preferences = tipsPrefs.getSharedPreferences();
        preferences.edit().putBoolean(tag + name, value).apply();
    }

    public boolean getBooleanProperty(String tag, String name, boolean defaultValue) {
        SharedPreferences preferences = tipsPrefs.getSharedPreferences();
        return preferences.getBoolean(tag + name, defaultValue);
    }

    /**
     * Inner class, so it writes through the enclosing manager's tipsPrefs.
     */
    public class EventsLogger {
        public void onMyFilesTabOpened(Activity activity) {
            // The count is read, incremented and written back.
            int myFilesOpeningsCount = tipsPrefs.myFilesOpeningsCount().get() + 1;
            tipsPrefs.myFilesOpeningsCount().put(myFilesOpeningsCount);
            onLoggedEvent(activity);
        }

        public void onMyFilesToolbarUpdated(Activity activity) {
            onLoggedEvent(activity);
        }

        public void onUserRegistered(Activity activity) {
            tipsPrefs.userIsNew().put(true);
            onLoggedEvent(activity);
        }

        public void onRootFolderLoaded(Activity activity, int rootFilesCount) {
            tipsPrefs.rootFilesCount().put(rootFilesCount);
            onLoggedEvent(activity);
        }

        public void onFeedTabUpdated(Activity activity, boolean feedTabExists) {
            tipsPrefs.feedTabActive().put(feedTabExists);
            onLoggedEvent(activity);
        }

        public void onLogUpdatePosting(Activity activity, View contentView) {
            // The check is deferred to contentView's queue, so it runs after work already posted
            // there.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    onLoggedEvent(activity);
                }
            });
        }

        /**
         * The methods from here on only store a flag and do not trigger a tip check.
         */
        public void onUserAddedFileToFavorites() {
            tipsPrefs.addedToFavorites().put(true);
        }

        public void onUserAddedToAccount() {
            tipsPrefs.addedToAccount().put(true);
        }

        public void onShareFolderClicked() {
            tipsPrefs.shareFolderClicked().put(true);
        }

        public void onUploadFileShareFolderClicked() {
            tipsPrefs.uploadFileClicked().put(true);
        }
    }
}
