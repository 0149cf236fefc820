/*
 * Keeps three boolean settings in the app-private preference file "NotificationsPrefs". The outer
 * class reads each value and falls back to a default when the key is absent, and the nested editor
 * writes values under the same string keys. A change takes effect only after edit(), a put on an
 * editor field, and then apply() or commit() on that editor.
 */
package com.zalnelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class NotificationsPrefs_
    extends SharedPreferencesHelper
{


    public NotificationsPrefs_(Context context) {
        super(context.getSharedPreferences("NotificationsPrefs", Context.MODE_PRIVATE));
    }

    /**
     * Each call wraps a new editor, so puts made on one editor are not visible through another
     * until that one is applied.
     */
    public NotificationsPrefsEditor_ edit() {
        return new NotificationsPrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField sharedItemsNotificationsEnabled() {
        // Reads true until something is written under this key.
        return booleanField("sharedItemsNotificationsEnabled", true);
    }

    public BooleanPrefField wasGotten() {
        // Defaults to false, unlike the other two fields.
        return booleanField("wasGotten", false);
    }

    public BooleanPrefField useSound() {
        return booleanField("useSound", true);
    }

    public static final class NotificationsPrefsEditor_
        extends EditorHelper<NotificationsPrefsEditor_>
    {


        NotificationsPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        /**
         * The key literals here must match the reader's exactly, or writes land under a key the
         * getters never read.
         */
        public BooleanPrefEditorField<NotificationsPrefsEditor_> sharedItemsNotificationsEnabled() {
            return booleanField("sharedItemsNotificationsEnabled");
        }

        public BooleanPrefEditorField<NotificationsPrefsEditor_> wasGotten() {
            return booleanField("wasGotten");
        }

        public BooleanPrefEditorField<NotificationsPrefsEditor_> useSound() {
            return booleanField("useSound");
        }

    }

}
