/*
 * A started service, woken by the manager's alarm. It shows at most one local notification for the
 * user's scenario: A when logged out, B when logged in with an empty account, C when files exist.
 * Work is done only once the saved schedule has expired. The service then moves the stored
 * interval index forward and asks the manager to reschedule from it. Message text is picked at
 * random from the scenario's string array. The notification intent carries an id and an analytics
 * label, which the manager reads back when it is tapped.
 */
package com.zalnelia.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zalnelia.client.CloudFolder;
import com.zalnelia.components.NotificationBuilderCreator;
import com.zalnelia.lib.core.R;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.util.Random;

@EService
public class SchedulingNotificationsService extends Service {

    private static final String TAG = "SchedulingNotificationsService";

    private static final int REQUEST_CODE = 51;

    /**
     * Used both as the notifier id and as the intent extra that
     * SchedulingNotificationManager.notificationsHandling checks for a tap.
     */
    public static final int NOTIFICATION_ID = 35;
    private static final String NOTIFICATION_ACTIVITY = "com.lanvilor.NOTIFICATION_ACTIVITY";

    public static final String KEY_NOTIFICATION_ID = "notification_id";
    public static final String KEY_GA_LABEL = "ga_label";

    public enum TestType {
        A, B, C
    }

    @Pref
    SchedulingPrefs_ schedulingPrefs;
    @Bean
    SchedulingNotificationManager schedulingNotificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        // Alarm deliveries before the saved start-plus-period time are ignored. Only after that
        // time passes does start run.
        if (schedulingNotificationManager.isExpireTime()) {
            start();
        }
        return result;
    }

    /**
     * call this method for the start service
     */
    @Background
    protected void start() {
        Log.d(TAG, "start");
        // get index of current interval in array
        int currentIntervalIndex = schedulingPrefs.currentIndexInterval().get();

        // The scenario is worked out afresh on each run, so a login or new files between runs
        // change the messages used.
        TestType testType = getTestType();

        // Example for scenario C: at index 0 nothing is shown, the index becomes 1, and the
        // reschedule picks 3 days. At index 1 a notification is shown, the index becomes 2, and
        // the reschedule skips -1 and picks 7 days.
        showNotification(testType, getArray(testType), currentIntervalIndex);

        // save next index
        schedulingPrefs.currentIndexInterval().put(currentIntervalIndex + 1);
        // reload
        schedulingNotificationManager.reloadScheduling();
        // stopSelf comes last, after the next alarm is set, so the service ends only once
        // rescheduling is done.
        stopSelf();
    }

    /**
     * @return User Scenarios for notifications
     */
    public static TestType getTestType() {
        // The login check comes first, so a logged-out user is always A and the account lookup is
        // skipped.
        TestType type = null;
        if (!UserUtils.isLoggedIn()) {
            type = TestType.A;
        } else if (!hasFilesInAccount()) {
            type = TestType.B;
        } else {
            type = TestType.C;
        }
        return type;
    }

    public static boolean hasFilesInAccount() {
        String playlistsFolderId = UserUtils.getUserPlaylistsFolderId();
        boolean hasFiles = false;
        // An empty or missing playlists folder id counts as having no files, with no lookup.
        if (!StringUtils.isEmpty(playlistsFolderId)) {
            CloudFolder playListFolder = FolderProcessor.getCloudFolderAndSyncContents(playlistsFolderId);
            // A folder counts as having content if it has any subfolders or any files. A null
            // result from the lookup counts as none.
            if (playListFolder != null && (playListFolder.getNumChildren() > 0 || playListFolder.getNumFiles() > 0)) {
                hasFiles = true;
            }
        }

        return hasFiles;
    }

    /**
     * Show notifications for current Scenarios and select Task A, B, C method
     *
     * @param testType     - user test scenarios
     * @param msgArray     - message array
     * @param currentIndex - index in msgArray
     */
    private void showNotification(TestType testType, String[] msgArray, int currentIndex) {

        // The gate uses the manager's day table at the current index, not the length of the
        // message array.
        if (!schedulingNotificationManager.canShowNotification(testType, currentIndex)) {
            Log.d(TAG, "fail test " + testType.name().toUpperCase());
            return;
        }

        Log.d(TAG, "start test " + testType.name().toUpperCase());
        preCreateNotification(msgArray, testType);
    }

    /**
     * pre-create notification with random number
     *
     * @param msgArray
     * @param testType
     */
    private void preCreateNotification(String[] msgArray, TestType testType) {
        if (msgArray == null) {
            return;
        }
        // The random index is independent of the interval index. The array must not be empty,
        // because Random.nextInt rejects a bound of zero.
        int random = getRandomIndex(msgArray.length);
        createNotification(getMessage(msgArray, random), testType, random);
    }

    /**
     * send notification to system
     *
     * @param message      - text notification
     * @param testType     - Scenarios
     * @param currentIndex
     */
    private void createNotification(String message, TestType testType, int currentIndex) {

        Context context = getApplicationContext();
        // Example: scenario C with random index 2 gives the label C3.
        String gaLabel = getLabelForGA(testType, currentIndex);

        // The action string, not a class, picks the activity to open. The extras let the tap
        // handler find this notification and its label.
        Intent intent = new Intent(NOTIFICATION_ACTIVITY)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID)
                .putExtra(KEY_GA_LABEL, gaLabel);

        // FLAG_ONE_SHOT together with the immutability flag, as the alarm intent has it.
        int flags = PackageUtils.getImmutableFlags(PendingIntent.FLAG_ONE_SHOT);

        // Request code 52 with FLAG_ONE_SHOT, combined through PackageUtils.getImmutableFlags,
        // means the tap intent can be sent once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 52, intent, flags);

        NotificationCompat.Builder builder = NotificationBuilderCreator.getInstance().newDefaultBuilder()
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 1000, 500)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id means a new notification replaces any earlier one from this service still
        // showing.
        manager.notify(NOTIFICATION_ID, builder.build());
        GoogleAnalyticsUtils.getInstance().eventAction("Notification", gaLabel + "_View");

        Log.d(TAG, "notification view " + gaLabel + "_View");
    }

    /**
     * return message from array of strings by index
     *
     * @param msgArray - array of strings
     * @param index
     * @return - return message
     */
    private String getMessage(String[] msgArray, int index) {
        // Out-of-range or null input gives null. preCreateNotification always passes an index
        // below the array length.
        if (msgArray == null || index < 0 || index >= msgArray.length) {
            return null;
        }
        String message = msgArray[index];
        Log.d(TAG, "index=" + index + " msg=" + message);
        return message;
    }

    /**
     * generate random number
     *
     * @param bound
     * @return random number
     */
    private int getRandomIndex(int bound) {
        Random rand = new Random();
        return rand.nextInt(bound);
    }

    /**
     * @return label for GA
     */
    private String getLabelForGA(TestType testType, int currentIndex) {
        // A null type gives an empty label. Otherwise the index is shown 1-based, so index 0 of B
        // becomes B1.
        return (testType == null) ? "" : (testType.name().toUpperCase() + (currentIndex + 1));
    }

    /**
     * select the strings array
     *
     * @param testType
     * @return array of strings
     */
    private String[] getArray(TestType testType) {
        Resources res = getResources();
        switch (testType) {
            case A:
                return res.getStringArray(R.array.A);
            case B:
                return res.getStringArray(R.array.B);
            case C:
                return res.getStringArray(R.array.C);
        }
        // Every enum value returns inside the switch. The throw after it is what gives the method
        // a path that ends without a return.
        throw new IllegalStateException("unknown test type");
    }


}
