/*
 * Keeps a single boolean, showFromSecondFrame, in the app-private preference file "RateBarPrefs".
 * The outer class reads it and returns false when the key is absent, and the nested editor writes
 * it under the same key. A value written through edit() is stored only after apply() or commit()
 * is called on that editor.
 */
package com.zalnelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class RateBarPrefs_
    extends SharedPreferencesHelper
{


    public RateBarPrefs_(Context context) {
        super(context.getSharedPreferences("RateBarPrefs", Context.MODE_PRIVATE));
    }

    /**
     * Each call returns a new editor over the same file.
     */
    public RateBarPrefsEditor_ edit() {
        return new RateBarPrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField showFromSecondFrame() {
        // Reads false until the key has been written.
        return booleanField("showFromSecondFrame", false);
    }

    public static final class RateBarPrefsEditor_
        extends EditorHelper<RateBarPrefsEditor_>
    {


        RateBarPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<RateBarPrefsEditor_> showFromSecondFrame() {
            return booleanField("showFromSecondFrame");
        }

    }

}
