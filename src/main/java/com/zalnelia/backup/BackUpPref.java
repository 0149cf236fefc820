/*
 * Declares the three backup preferences: daily flag, first-run flag, last run time.
 */
package com.zalnelia.backup;

public interface BackUpPref {
      boolean enableDailyBackingUp();

      boolean isFirstDailyBackingUp();

      long getLastTimeDailyBackingUp();
}
