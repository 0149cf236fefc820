/*
 * Schedules the repeating alarm that wakes SchedulingNotificationsService, but only for a fixed
 * set of system languages. The first trigger falls today near 18:00. The repeat period is a number
 * of days taken from a per-scenario table at the index stored in SchedulingPrefs, and both times
 * get a random shift of under an hour. The chosen start time and period are saved to default
 * SharedPreferences, so isExpireTime can tell whether the service should act. The service and a
 * notification tap call back into reloadScheduling, which cancels the alarm and sets it again from
 * the current index.
 */
package com.zalnelia.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalnelia.notifications.SchedulingNotificationsService.TestType;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@EBean(scope = EBean.Scope.Singleton)
public class SchedulingNotificationManager {

    private static final String TAG = "SchNotificationManager";

    /**
     * Bound of the random shift applied to each trigger, in hours. With a value of 1, the shift
     * lies between -59 and +59 minutes.
     */
    private static final int DELTA_TIME_FIRE = 1;           // hours
    private static final int DEBUG_TIME_REPEAT = 10;
    private static final int DEFAULT_TIME_WAKE_UP = 18;     // 24-hour clock format

    /**
     * Entries are compared with Locale.getLanguage(), so each is a bare lower-case language code
     * with no country part.
     */
    private static final List<String> supportLocale = new ArrayList<String>() {{
        add("pt"); // Portuguese
        add("th"); // Thai
        add("in"); // Indonesian
        add("ko"); // Korean
        add("es"); // Spanish
    }};

    private static final boolean DEBUG = false;

    /**
     * Day counts indexed by the stored interval index, one table per scenario. A non-positive
     * entry means no notification at that step, and that step is skipped when choosing the next
     * period.
     */
    private static final int[] repeatTimeA = new int[]{1, 3, 5, 7, 14, 21};
    private static final int[] repeatTimeB = new int[]{1, 3, 5, 7, 14, 21};
    private static final int[] repeatTimeC = new int[]{-1, 3, -1, 7, 14, 21};

    /**
     * Keys in default SharedPreferences, written by createAlarmManager and read by isExpireTime.
     */
    private static final String KEY_START_TRIGGER = "start_trigger";
    private static final String KEY_REPEAT_TRIGGER = "repeat_trigger";

    @Pref
    SchedulingPrefs_ schedulingPrefs;
    /**
     * Set only by createAlarmManager, so cancelScheduling can cancel only an alarm this instance
     * created since it was loaded.
     */
    PendingIntent pendingIntent;

    /**
     * Delegates to the singleton built from the application context.
     */
    public static synchronized SchedulingNotificationManager getInstance() {
        return SchedulingNotificationManager_.getInstance_(PackageUtils.getAppContext());
    }

    /**
     * Stop and Start notification system
     */
    public void reloadScheduling() {
        // The alarm is cancelled first so the new start time and period replace the old ones
        // rather than running beside them.
        cancelScheduling();
        startScheduling();
    }

    /**
     * Stop scheduling, reset start index and start scheduling
     */
    public void reloadAndResetScheduling() {
        // Resetting to index 0 makes the next period the first table entry; for scenario C that is
        // skipped, and the period becomes 3 days.
        schedulingPrefs.currentIndexInterval().put(0);
        reloadScheduling();
    }

    /**
     * init AlarmManager block
     */
    private void startScheduling() {

        if (isSupportedSystemLocale()) {
            // Example: at 10:25 with shifts of -12 and +30 minutes, the start is today at 18:13
            // and the period is 3 days plus 30 minutes, in milliseconds.
            long starTrigger = getTimeWakeUp() + getDeltaTime();
            long repeatTrigger = getIntervalByCurrentTest() + getDeltaTime();

            Log.d(TAG, "Start trigger at " + new Date(starTrigger).toString());
            Log.d(TAG, "Repeat trigger at " + new Date(starTrigger + repeatTrigger).toString());

            createAlarmManager(starTrigger, repeatTrigger);
        } else {
            Log.d(TAG, "Locale is not supported");
        }
    }

    /**
     * stop AlarmManager
     */
    private void cancelScheduling() {
        // A null pendingIntent means no alarm has been set from this instance, so there is nothing
        // to cancel.
        if (pendingIntent != null) {
            AlarmManager am = (AlarmManager) PackageUtils.getAppContext()
                    .getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
        }
    }

    /**
     * check repeat time for current test
     */
    public boolean isExpireTime() {
        SharedPreferences prefs = PackageUtils.getDefaultSharedPreferences();
        long startTime = prefs.getLong(KEY_START_TRIGGER, 0);
        long repeatTime = prefs.getLong(KEY_REPEAT_TRIGGER, 0);

        // True once the first repeat time, start plus period, has passed. With nothing saved yet,
        // both values read as 0, so the result is true.
        return (startTime + repeatTime - System.currentTimeMillis()) <= 0;
    }

    /**
     * handling notifications
     */
    public void notificationsHandling(Intent intent) {
        if (intent == null || intent.getExtras() == null || !intent.hasExtra(SchedulingNotificationsService.KEY_NOTIFICATION_ID)) {
            return;
        }
        Bundle extras = intent.getExtras();

        int id = extras.getInt(SchedulingNotificationsService.KEY_NOTIFICATION_ID);
        // Only intents carrying the service's own notification id count. The label stored by the
        // service, such as C2, becomes the analytics action C2_Tap.
        if (id == SchedulingNotificationsService.NOTIFICATION_ID) {
            String label = extras.getString(SchedulingNotificationsService.KEY_GA_LABEL);
            GoogleAnalyticsUtils.getInstance().eventAction("Notification", label + "_Tap");

            Log.d(TAG, "notification clicked " + label + "_Tap");

            reloadAndResetScheduling();
        }
    }

    public boolean canShowNotification(TestType testType, int currentIndex) {
        int[] repeat = getRepeatTime(testType);
        // Example: for scenario C, index 0 holds -1, so no notification is shown. Index 1 holds 3,
        // so one is shown. Any index of 6 or more is past the end, so none is shown.
        return currentIndex < repeat.length && repeat[currentIndex] > 0;
    }

    /**
     * @return delta time
     */
    private long getDeltaTime() {
        // Get Offset between now and trigger
        int deltaMinutesFire = (int) TimeUnit.HOURS.toMinutes(DELTA_TIME_FIRE);

        Random random = new Random();
        // nextInt(60) yields 0 to 59 minutes, and the coin flip below makes the sign. Example: 25
        // with addTime false gives -1,500,000 ms.
        int random_result = random.nextInt(deltaMinutesFire);
        long result = TimeUnit.MINUTES.toMillis(random_result);
        boolean addTime = random.nextBoolean();
        if (!addTime) {
            result = -result;
        }
        Log.d(TAG, "Delta time is " + result);
        return result;
    }

    /**
     * check system locale - currently we support os locale
     */
    private boolean isSupportedSystemLocale() {
        Configuration config = PackageUtils.getAppContext().getResources().getConfiguration();
        return isSupportedLocale(config.locale);
    }

    /**
     * @param locale the locale to be tested
     * @return whether the tested locale is supported
     */
    private boolean isSupportedLocale(Locale locale) {
        // Only the language part is checked, so any country variant of a listed language is
        // accepted.
        return supportLocale.contains(locale.getLanguage());
    }

    /**
     * create AlarmManager
     *
     * @param starTrigger  - start delay
     * @param repeatTrigger -  repeat delay
     */
    private void createAlarmManager(long starTrigger, long repeatTrigger) {

        //save time
        SharedPreferences.Editor prefs = PackageUtils.getDefaultSharedPreferences().edit();
        // The times are saved before the alarm is set, so isExpireTime already sees the new values
        // when the service next starts.
        prefs.putLong(KEY_START_TRIGGER, starTrigger);
        prefs.putLong(KEY_REPEAT_TRIGGER, repeatTrigger);
        prefs.apply();

        AlarmManager am = (AlarmManager) PackageUtils.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(PackageUtils.getAppContext(), SchedulingNotificationsService_.class);

        // Request code 0 with the same explicit intent gives a matching PendingIntent each time,
        // and setting an alarm for a matching PendingIntent replaces the earlier one.
        pendingIntent = PendingIntent.getService(PackageUtils.getAppContext(), 0, intent, PackageUtils.getImmutableFlags(0));

        // RTC_WAKEUP uses wall-clock time and can wake the device. Inexact repeating lets the
        // system shift each delivery.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, starTrigger, repeatTrigger, pendingIntent);

        Log.d(TAG, "Start alarm manager");
    }

    /**
     * @return time of wakeUp
     */
    private long getTimeWakeUp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Only the hour is set; minutes, seconds and the date stay as now. At 10:25 this gives
        // 18:25 today, and at 20:40 it gives 18:40 today, which is already past.
        calendar.set(Calendar.HOUR_OF_DAY, DEFAULT_TIME_WAKE_UP);
        return calendar.getTimeInMillis();
    }

    /**
     * Return time interval for the current test
     *
     * @return interval time (in millisecond)
     */
    private long getIntervalByCurrentTest() {
        int currentIndexInterval = schedulingPrefs.currentIndexInterval().get();
        TestType testType =SchedulingNotificationsService.getTestType();
        int[] repeatTime = getRepeatTime(testType);
        // Calling getTestType here runs the service's login and account-content checks, so the
        // scenario is worked out afresh on every reschedule.
        int countDay = getInterval(repeatTime, currentIndexInterval);
        return TimeUnit.DAYS.toMillis(countDay);
    }

    /**
     * @param testType test type
     * @return test repeat time for current type.
     */
    private int[] getRepeatTime(TestType testType) {
        switch (testType) {
            case A:
                return repeatTimeA;
            case B:
                return repeatTimeB;
            case C:
                return repeatTimeC;
            default:
                throw new IllegalStateException("unknown test type");
        }
    }

    /**
     * @param array        to get interval
     * @param currentIndex - current index in array
     * @return interval time
     */
    private int getInterval(int[] array, int currentIndex) {
        // An index past the end is clamped to the last entry and saved. Example: 6 on a table of
        // six becomes 5, which gives 21 days.
        if (currentIndex >= array.length) {
            currentIndex = array.length - 1;
            schedulingPrefs.currentIndexInterval().put(currentIndex);
        }
        int result = 0;
        // Scans forward from the index for the first positive entry and saves its position.
        // Example: scenario C at index 2 skips -1, saves 3 and returns 7. If no positive entry is
        // found, the result stays 0 days.
        for (int i = currentIndex; i < array.length; i++) {
            if (array[i] > 0) {
                schedulingPrefs.currentIndexInterval().put(i);
                result = array[i];
                break;
            }
        }
        return result;
    }
}
