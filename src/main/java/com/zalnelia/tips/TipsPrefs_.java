/*
 * Wraps the private "TipsPrefs" SharedPreferences file with one typed accessor per key, each with
 * the default returned when the key is unset. edit returns an editor whose accessors use the same
 * key strings, so several values can be written together. TipsManager also writes its own per-rule
 * keys directly into this file through getSharedPreferences, so those names share one namespace
 * with the keys below.
 */
package com.zalnelia.tips;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class TipsPrefs_
        extends SharedPreferencesHelper {
    public TipsPrefs_(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        super(context.getSharedPreferences("TipsPrefs", Context.MODE_PRIVATE));
    }

    /**
     * Each call wraps the same SharedPreferences in a new editor helper.
     */
    public TipsPrefsEditor_ edit() {
        return new TipsPrefsEditor_(getSharedPreferences());
    }


    public BooleanPrefField userIsNew() {
        // Reads false until the user is reported as registered.
        return booleanField("userIsNew", false);
    }

    /**
     * Builder-style editor; each accessor's key string must match the reader of the same name, or
     * writes land under a different key.
     */
    public static final class TipsPrefsEditor_
            extends EditorHelper<TipsPrefsEditor_> {
        TipsPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<TipsPrefsEditor_> userIsNew() {
            return booleanField("userIsNew");
        }

        public IntPrefEditorField<TipsPrefsEditor_> myFilesOpeningsCount() {
            return intField("myFilesOpeningsCount");
        }

        public IntPrefEditorField<TipsPrefsEditor_> rootFilesCount() {
            return intField("rootFilesCount");
        }

        public BooleanPrefEditorField<TipsPrefsEditor_> feedTabActive() {
            return booleanField("feedTabActive");
        }

        public BooleanPrefEditorField<TipsPrefsEditor_> addedToFavorites() {
            return booleanField("addedToFavorites");
        }

        public BooleanPrefEditorField<TipsPrefsEditor_> addedToAccount() {
            return booleanField("addedToAccount");
        }

        public BooleanPrefEditorField<TipsPrefsEditor_> searchLongTapped() {
            return booleanField("searchLongTapped");
        }

        public BooleanPrefEditorField<TipsPrefsEditor_> shareFolderClicked() {
            return booleanField("shareFolderClicked");
        }

        public BooleanPrefEditorField<TipsPrefsEditor_> uploadFileClicked() {
            return booleanField("uploadFileClicked");
        }

        public LongPrefEditorField<TipsPrefsEditor_> lastTipShown() {
            return longField("lastTipShown");
        }
    }

    public IntPrefField myFilesOpeningsCount() {
        // Both counters read 0 before their first write.
        return intField("myFilesOpeningsCount", 0);
    }

    public IntPrefField rootFilesCount() {
        return intField("rootFilesCount", 0);
    }

    public BooleanPrefField feedTabActive() {
        return booleanField("feedTabActive", false);
    }

    public BooleanPrefField addedToFavorites() {
        return booleanField("addedToFavorites", false);
    }

    public BooleanPrefField addedToAccount() {
        return booleanField("addedToAccount", false);
    }

    public BooleanPrefField searchLongTapped() {
        return booleanField("searchLongTapped", false);
    }

    public BooleanPrefField shareFolderClicked() {
        return booleanField("shareFolderClicked", false);
    }

    public BooleanPrefField uploadFileClicked() {
        return booleanField("uploadFileClicked", false);
    }

    public LongPrefField lastTipShown() {
        // Reads 0 until a tip has been shown, after which getCurrentTip stores the time of each
        // show.
        return longField("lastTipShown", 0L);
    }
}
