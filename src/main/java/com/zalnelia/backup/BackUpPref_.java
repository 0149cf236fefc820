/*
 * Gives typed access to the private SharedPreferences file "BackUpPref", which holds the backup
 * flags and last run time, using the androidannotations preference helpers. Each accessor returns
 * a field bound to one key with a default; get and put on that field read and write the key. The
 * nested editor exposes the same keys for chained writes.
 */
package com.zalnelia.backup;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class BackUpPref_ extends SharedPreferencesHelper {

      public BackUpPref_(Context context) {
            // The file name and key strings identify stored data; renaming them leaves values
            // saved earlier under the old names.
            super(context.getSharedPreferences("BackUpPref", Context.MODE_PRIVATE));
      }

      public BackUpPref_.BackUpPrefEditor_ edit() {
            return new BackUpPref_.BackUpPrefEditor_(this.getSharedPreferences());
      }

      /**
       * Defaults: daily backups on, first run not yet done, last run time 0.
       */
      public BooleanPrefField enableDailyBackingUp() {
            return this.booleanField("enableDailyBackingUp", true);
      }

      public BooleanPrefField isFirstDailyBackingUp() {
            return this.booleanField("isFirstDailyBackingUp", false);
      }

      public LongPrefField getLastTimeDailyBackingUp() {
            return this.longField("getLastTimeDailyBackingUp", 0L);
      }

      /**
       * Editor fields use the same key strings as the getters above, so values written here are
       * read back there.
       */
      public static final class BackUpPrefEditor_ extends EditorHelper<BackUpPref_.BackUpPrefEditor_> {

            BackUpPrefEditor_(SharedPreferences sharedPreferences) {
                  super(sharedPreferences);
            }

            public BooleanPrefEditorField<BackUpPref_.BackUpPrefEditor_> enableDailyBackingUp() {
                  return this.booleanField("enableDailyBackingUp");
            }

            public BooleanPrefEditorField<BackUpPref_.BackUpPrefEditor_> isFirstDailyBackingUp() {
                  return this.booleanField("isFirstDailyBackingUp");
            }

            public LongPrefEditorField<BackUpPref_.BackUpPrefEditor_> getLastTimeDailyBackingUp() {
                  return this.longField("getLastTimeDailyBackingUp");
            }
      }
}
