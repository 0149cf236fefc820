package com.zalnelia.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zalnelia.prefs.Properties_;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import org.androidannotations.annotations.EBean;

/**
 * Decides when the rating bar may ask the user to rate the app, from the rating settings of the
 * app properties: not before ratingFirstStartDelay after the first check, not again for
 * ratingHideDelay after a "not now", and never again once the user was sent to rate.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RatingManager {
    private static final String TAG = "RatingManager";

    private static final String PREF_FIRST_CHECK_TIME = "rating_first_check_time";
    private static final String PREF_DELAYED_TIME = "rating_delayed_time";
    private static final String PREF_ASKED = "rating_asked";

    public static RatingManager getInstance() {
        return RatingManager_.getInstance_(PackageUtils.getAppContext());
    }

    public boolean readyToAskRating() {
        Properties_ props = PackageUtils.getAppProperties();
        SharedPreferences prefs = PackageUtils.getDefaultSharedPreferences();
        // Once the user was sent to rate, the bar never comes back, whatever the delays.
        if (!props.ratingEnabled().get() || prefs.getBoolean(PREF_ASKED, false)) {
            return false;
        }
        long now = System.currentTimeMillis();
        long firstCheckTime = prefs.getLong(PREF_FIRST_CHECK_TIME, 0L);
        // The first call only records the time, so the first-start delay counts from then.
        if (firstCheckTime == 0L) {
            firstCheckTime = now;
            prefs.edit().putLong(PREF_FIRST_CHECK_TIME, now).apply();
        }
        // Without a "not now", the delayed time reads as 0, so the hide delay counts from the
        // epoch and passes.
        return now - firstCheckTime >= props.ratingFirstStartDelay().get()
                && now - prefs.getLong(PREF_DELAYED_TIME, 0L) >= props.ratingHideDelay().get();
    }

    /**
     * How long the bar stays before it closes by itself, in milliseconds.
     */
    public long getRatingViewDuration() {
        return PackageUtils.getAppProperties().ratingDuration().get();
    }

    /**
     * Restarts the hide delay from now.
     */
    public void setRatingAsDelayed() {
        PackageUtils.getDefaultSharedPreferences().edit().putLong(PREF_DELAYED_TIME, System.currentTimeMillis()).apply();
    }

    public void setRatingAsAsked() {
        PackageUtils.getDefaultSharedPreferences().edit().putBoolean(PREF_ASKED, true).apply();
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is there.
     */
    public void requestReview(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: scheme needs a store app; without one, startActivity throws and the web
            // page is tried.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                // With neither available, the request only leaves a log entry.
                Log.w(TAG, "No activity to rate the app", e2);
            }
        }
    }
}
