/*
 * Records app activity and ad impressions by firing HTTP requests at fixed counter URLs, and by
 * sending an "Active" analytics event at most once per calendar day. The three public entry points
 * pass an action string through sendAction to handleAction, which does the work on a background
 * task. Banner and interstitial requests go out only when both jsCountEnabled and their own
 * property flag are on. Throttling state is kept as two timestamps in app preferences, one for
 * each path.
 */
package com.zalnelia.jscount;

import android.net.Uri;

import com.zalnelia.client.RestClientUtils;
import com.zalnelia.executor.Executor;
import com.zalnelia.prefs.Properties_;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.io.IOException;
import java.util.Calendar;

public class JSCountService {

    private static final String TAG = "JSCountService";
    private static final String ACTION_JS_COUNT_UPDATE = "com.zalnelia.jscount.ACTION_JS_COUNT_UPDATE";
    private static final String ACTION_JS_COUNT_BANNER_SHOW = "com.zalnelia.jscount.ACTION_JS_COUNT_BANNER_SHOW";
    private static final String ACTION_JS_COUNT_INTERSTITIAL_SHOW = "com.zalnelia.jscount.ACTION_JS_COUNT_INTERSTITIAL_SHOW";

    private static final String JS_COUNT_BASE_URL = "https://www.jscount.com/a/";

    private static final String CURL_TRACK_ACTIVE_USER = "https://www.jscount.com/a/2637/2c1d771/z";
    private static final String CURL_TRACK_BANNER_SHOW = "https://www.jscount.com/a/2386/56814c1b/z?";
    private static final String CURL_TRACK_INTERSTITIAL_SHOW = "https://www.jscount.com/a/2387/b9432725/z";

    private static void sendAction(String action) {
        handleAction(action);
    }

    public static void updateJsCount() {
        sendAction(ACTION_JS_COUNT_UPDATE);
    }

    public static void onShowBanner() {
        sendAction(ACTION_JS_COUNT_BANNER_SHOW);
    }

    public static void onShowInterstitial() {
        sendAction(ACTION_JS_COUNT_INTERSTITIAL_SHOW);
    }

    /**
     * Each action runs on a background task, so the public entry points return at once. The
     * analytics check for the update action sits outside the jsCountEnabled test, so the daily
     * event still goes out when counting is switched off. An action string that matches no branch
     * does nothing.
     */
    private static void handleAction(String action) {
        Executor.runInBackgroundAsync(() -> {

            if (StringUtils.equals(action, ACTION_JS_COUNT_UPDATE)) {
                sendUserActiveToGA();
            }

            Properties_ properties = PackageUtils.getAppProperties();
            if (properties.jsCountEnabled().get()) {
                if (StringUtils.equals(action, ACTION_JS_COUNT_UPDATE)) {
                    sendUserActiveToJsCount();
                } else if (StringUtils.equals(action, ACTION_JS_COUNT_BANNER_SHOW) && properties.jsCountBannerEnabled().get()) {
                    sendRequest(CURL_TRACK_BANNER_SHOW);
                } else if (StringUtils.equals(action, ACTION_JS_COUNT_INTERSTITIAL_SHOW) && properties.jsCountInterstitialEnabled().get()) {
                    sendRequest(CURL_TRACK_INTERSTITIAL_SHOW);
                }
            }
        });
    }

    /**
     * Throttles by an interval read from properties, compared in milliseconds. With freq 3600000
     * and last 1000, a call at 3601000 sends because the gap equals freq, while a call at 3600999
     * does not. A stored 0 means the request was never sent. The timestamp is saved before the
     * request, so a failed request still blocks a resend for a full interval.
     */
    private static void sendUserActiveToJsCount() {
        long freq = getFrequency();
        long last = PackageUtils.getAppPreferences().lastTimeUpdateJsCount().get();
        long now = System.currentTimeMillis();

        if (now - last >= freq || last == 0) {
            updateLastTimeJsCount();
            sendRequest(CURL_TRACK_ACTIVE_USER);
        }
    }

    /**
     * Throttles by calendar date rather than by a 24-hour span. A send at 23:59 followed by a call
     * at 00:01 sends again, while calls at 00:01 and 23:58 on the same day send only once.
     */
    private static void sendUserActiveToGA() {
        long now = System.currentTimeMillis();
        long last = PackageUtils.getAppPreferences().lastSendEventActiveUser().get();

        if (changeOneDay(last, now) || last == 0) {
            PackageUtils.getAppPreferences().lastSendEventActiveUser().put(now);
            GoogleAnalyticsUtils.getInstance().eventAction("Application", "Active");
        }
    }

    /**
     * Returns true when the two instants fall on different dates in the default Calendar's time
     * zone; it returns false only when day, month and year all match. The monthOfYear variables
     * hold DAY_OF_MONTH. The one Calendar is fully read before it is moved to timeNew.
     */
    private static boolean changeOneDay(long timeBefore, long timeNew) {
        boolean result;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeBefore);
        int monthOfYearBefore = calendar.get(Calendar.DAY_OF_MONTH);
        int monthBefore = calendar.get(Calendar.MONTH);
        int yearBefore = calendar.get(Calendar.YEAR);

        calendar.setTimeInMillis(timeNew);
        int monthOfYearNew = calendar.get(Calendar.DAY_OF_MONTH);
        int monthNew = calendar.get(Calendar.MONTH);
        int yearNew = calendar.get(Calendar.YEAR);
        result = !(monthOfYearBefore == monthOfYearNew && monthBefore == monthNew && yearBefore == yearNew);

        return result;

    }

    private static void updateLastTimeJsCount() {
        PackageUtils.getAppPreferences().lastTimeUpdateJsCount().put(System.currentTimeMillis());
    }

    private static long getFrequency() {
        return PackageUtils.getAppProperties().jsCountFrequency().get();
    }

    /**
     * Obtains a connection from RestClientUtils and closes it at once without reading from it. An
     * IOException is only logged, so callers never see a failure and the stored timestamps stay
     * advanced.
     */
    private static void sendRequest(String url) {
        try {
            Log.d(TAG, url);
            RestClientUtils.getHttpConnection(Uri.parse(url), null).close();
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        }
    }
}
