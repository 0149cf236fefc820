/*
 * Starts SplashActivity as the launcher would, under Spanish resources, and takes the alarm it
 * schedules. It then moves Robolectric's clock past the alarm's first repeat and hands the alarm's
 * saved intent to SchedulingNotificationsService_. Last, it waits for the reminder and checks that
 * its channel exists and its text is one of the R.array.A strings.
 */
package com.zalnelia.notifications;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.zalnelia.activities.SplashActivity;
import com.zalnelia.lib.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

// Reminders are scheduled for a few OS languages only; the package runs on Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es", instrumentedPackages = "com.zalnelia.notifications")
public class SchedulingNotificationsTest {

    @Test
    public void theLauncherSetsTheReminderAlarmWhoseRepeatShowsTheReminder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);

        // The clock (from near 1970) moves past the alarm's first repeat, a day after its start; the
        // user is not logged in: scenario A.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime + alarm.interval));
        // Recovers the exact intent the alarm would fire, so the service is started with the same
        // extras and action.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Runs the service's create and start the way the system would deliver the alarm, with
        // flags 0 and start id 1.
        Robolectric.buildService(SchedulingNotificationsService_.class, fired).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = null;
        // Polls up to 100 times at 50 ms, about five seconds, because the notification may appear
        // only after the start command returns.
        for (int i = 0; i < 100 && reminder == null; i++) {
            Thread.sleep(50);
            reminder = shadowOf(notifications).getNotification(SchedulingNotificationsService.NOTIFICATION_ID);
        }
        assertNotNull(reminder);
        // Posted on a channel that exists: from Android 8 the system drops it otherwise.
        assertNotNull(notifications.getNotificationChannel(reminder.getChannelId()));
        String text = reminder.extras.getString(NotificationCompat.EXTRA_TEXT);
        // Any entry of array A passes, so this checks scenario A was chosen without depending on
        // which of its texts was picked.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.A)).contains(text));
    }
}
