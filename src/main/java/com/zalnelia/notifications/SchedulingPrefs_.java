/*
 * Wraps the private "SchedulingPrefs" shared-preferences file and exposes a single int preference,
 * currentIndexInterval, which reads as 0 until something is written. Reads go through the field
 * returned by currentIndexInterval(). Writes go through the editor from edit(), whose field
 * accessor returns the editor type itself so that calls can be chained.
 */
package com.zalnelia.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class SchedulingPrefs_
    extends SharedPreferencesHelper
{


    public SchedulingPrefs_(Context context) {
        super(context.getSharedPreferences("SchedulingPrefs", Context.MODE_PRIVATE));
    }

    public SchedulingPrefsEditor_ edit() {
        return new SchedulingPrefsEditor_(getSharedPreferences());
    }

    public IntPrefField currentIndexInterval() {
        return intField("currentIndexInterval", 0);
    }

    public static final class SchedulingPrefsEditor_
        extends EditorHelper<SchedulingPrefsEditor_>
    {


        SchedulingPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public IntPrefEditorField<SchedulingPrefsEditor_> currentIndexInterval() {
            // Must use the same key as the reader above, otherwise writes land under a key that
            // currentIndexInterval() never reads.
            return intField("currentIndexInterval");
        }

    }

}
