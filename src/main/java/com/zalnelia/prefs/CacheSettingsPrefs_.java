/*
 * Gives a typed accessor and an editor for the single key "getUserSelectSizeCache" in the
 * SharedPreferences file "CacheSettingsPrefs". The getter and the editor must use the same key
 * string.
 */
package com.zalnelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class CacheSettingsPrefs_ extends SharedPreferencesHelper {

  public CacheSettingsPrefs_(Context context) {
    super(context.getSharedPreferences("CacheSettingsPrefs", Context.MODE_PRIVATE));
  }

  public CacheSettingsPrefsEditor_ edit() {
    // Each call creates a new editor.
    return new CacheSettingsPrefsEditor_(getSharedPreferences());
  }

  /**
   * @return -1 by default
   */
  public LongPrefField getUserSelectSizeCache() {
    // When nothing is stored, this reads -1, not 0.
    return longField("getUserSelectSizeCache", -1L);
  }

  public static final class CacheSettingsPrefsEditor_ extends EditorHelper<CacheSettingsPrefsEditor_> {

    CacheSettingsPrefsEditor_(SharedPreferences preferences) {
      super(preferences);
    }

    public LongPrefEditorField<CacheSettingsPrefsEditor_> getUserSelectSizeCache() {
      return longField("getUserSelectSizeCache");
    }

  }
}
