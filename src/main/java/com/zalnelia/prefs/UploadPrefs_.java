/*
 * Remembers one string, the last local upload folder path, in the app-private preference file
 * "UploadPrefs". The outer class reads it with a fallback, and the nested editor writes it under
 * the same key. A new path is stored only once apply() or commit() is called on the editor
 * returned by edit().
 */
package com.zalnelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class UploadPrefs_
    extends SharedPreferencesHelper
{


    public UploadPrefs_(Context context) {
        super(context.getSharedPreferences("UploadPrefs", Context.MODE_PRIVATE));
    }

    public UploadPrefsEditor_ edit() {
        return new UploadPrefsEditor_(getSharedPreferences());
    }

    public StringPrefField lastLocalUploadFolderPath() {
        // Reads the empty string until a path has been written, so callers have to handle that
        // value before using it as a folder.
        return stringField("lastLocalUploadFolderPath", "");
    }

    public static final class UploadPrefsEditor_
        extends EditorHelper<UploadPrefsEditor_>
    {


        UploadPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        /**
         * The key literal must match the reader's, or the saved path would never be read back.
         */
        public StringPrefEditorField<UploadPrefsEditor_> lastLocalUploadFolderPath() {
            return stringField("lastLocalUploadFolderPath");
        }

    }

}
