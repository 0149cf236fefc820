/*
 * Typed wrapper over the private "DownloadPrefs" SharedPreferences file, built on the
 * AndroidAnnotations helpers. The outer class reads the downloadPreviewFiles flag, and edit()
 * returns an editor that writes the same key.
 */
package com.zalnelia.forshared.download;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class DownloadPrefs_
    extends SharedPreferencesHelper
{

    public DownloadPrefs_(Context context) {
        super(context.getSharedPreferences("DownloadPrefs", Context.MODE_PRIVATE));
    }

    public DownloadPrefsEditor_ edit() {
        return new DownloadPrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField downloadPreviewFiles() {
        // Reads default to true when the key has never been written.
        return booleanField("downloadPreviewFiles", true);
    }

    public static final class DownloadPrefsEditor_
        extends EditorHelper<DownloadPrefsEditor_>
    {

        DownloadPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<DownloadPrefsEditor_> downloadPreviewFiles() {
            // The key string must stay identical to the reader's, or writes land on a different
            // entry.
            return booleanField("downloadPreviewFiles");
        }

    }

}
