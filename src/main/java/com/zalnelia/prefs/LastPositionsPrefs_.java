/*
 * Gives typed accessors for the four keys in the SharedPreferences file "LastPositionsPrefs": two
 * string folder ids and two int positions. edit() returns a chained editor for the same keys, so
 * each key string must match on both sides.
 */
package com.zalnelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class LastPositionsPrefs_ extends SharedPreferencesHelper {

  public LastPositionsPrefs_(Context context) {
    super(context.getSharedPreferences("LastPositionsPrefs", Context.MODE_PRIVATE));
  }

  /**
   * Each call creates a new editor.
   */
  public LastPositionsPrefsEditor_ edit() {
    return new LastPositionsPrefsEditor_(getSharedPreferences());
  }

  /**
   * @return "" by default
   */
  public StringPrefField lastSharedWithMeFolderId() {
    // Both folder-id keys read an empty string when unset.
    return stringField("lastSharedWithMeFolderId", "");
  }

  /**
   * @return 0 by default
   */
  public IntPrefField lastSharedWithMePosition() {
    // Both position keys read 0 when unset.
    return intField("lastSharedWithMePosition", 0);
  }

  /**
   * @return "" by default
   */
  public StringPrefField lastMyFilesFolderId() {
    return stringField("lastMyFilesFolderId", "");
  }

  /**
   * @return 0 by default
   */
  public IntPrefField lastMyFilesPosition() {
    return intField("lastMyFilesPosition", 0);
  }

  /**
   * Each method returns a typed field that sets one key and returns this editor for chaining.
   */
  public static final class LastPositionsPrefsEditor_ extends EditorHelper<LastPositionsPrefsEditor_> {

    /**
     * Package-private, so editors come only from edit().
     */
    LastPositionsPrefsEditor_(SharedPreferences preferences) {
      super(preferences);
    }

    public StringPrefEditorField<LastPositionsPrefsEditor_> lastSharedWithMeFolderId() {
      return stringField("lastSharedWithMeFolderId");
    }

    public IntPrefEditorField<LastPositionsPrefsEditor_> lastSharedWithMePosition() {
      return intField("lastSharedWithMePosition");
    }

    public StringPrefEditorField<LastPositionsPrefsEditor_> lastMyFilesFolderId() {
      return stringField("lastMyFilesFolderId");
    }

    public IntPrefEditorField<LastPositionsPrefsEditor_> lastMyFilesPosition() {
      return intField("lastMyFilesPosition");
    }

  }
}
