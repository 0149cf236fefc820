package com.zalnelia.notifications;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * SchedulingPrefs stores some params for notification system
 */

@SharedPref
public interface SchedulingPrefs {

    /** index in array intervals in SchedulingNotificationManager */
    int currentIndexInterval();
}
