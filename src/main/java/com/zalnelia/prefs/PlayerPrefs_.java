/*
 * Keeps the player's shuffle flag and the int read by repearMode in the app-private preference
 * file "PlayerPrefs". The outer class reads each value with a default for an absent key, and the
 * nested editor writes them under the same key strings. A write is stored only once apply() or
 * commit() is called on the editor returned by edit().
 */
package com.zalnelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class PlayerPrefs_
    extends SharedPreferencesHelper
{


    public PlayerPrefs_(Context context) {
        super(context.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE));
    }

    public PlayerPrefsEditor_ edit() {
        return new PlayerPrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField isShuffleMode() {
        // Reads false until a value has been written.
        return booleanField("isShuffleMode", false);
    }

    public IntPrefField repearMode() {
        // Reads 1 whenever no int has been stored under "repearMode".
        return intField("repearMode", 1);
    }

    public static final class PlayerPrefsEditor_
        extends EditorHelper<PlayerPrefsEditor_>
    {


        PlayerPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<PlayerPrefsEditor_> isShuffleMode() {
            return booleanField("isShuffleMode");
        }

        /**
         * Takes an int, so the editor accepts any value, including ones outside those the player
         * code handles.
         */
        public IntPrefEditorField<PlayerPrefsEditor_> repearMode() {
            return intField("repearMode");
        }

    }

}
