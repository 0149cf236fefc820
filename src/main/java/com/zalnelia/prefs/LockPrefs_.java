/*
 * Gives typed accessors for the two string keys in the SharedPreferences file "LockPrefs", plus a
 * chained editor that writes them. The key strings must be identical in the getters and in the
 * editor.
 */
package com.zalnelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class LockPrefs_ extends SharedPreferencesHelper {

  public LockPrefs_(Context context) {
    super(context.getSharedPreferences("LockPrefs", Context.MODE_PRIVATE));
  }

  /**
   * A new editor is created on every call.
   */
  public LockPrefsEditor_ edit() {
    return new LockPrefsEditor_(getSharedPreferences());
  }

  /**
   * @return "" by default
   */
  public StringPrefField hashForLogout() {
    // Both keys read an empty string until a value is written.
    return stringField("hashForLogout", "");
  }

  /**
   * @return "" by default
   */
  public StringPrefField userEmailForLogout() {
    return stringField("userEmailForLogout", "");
  }

  public static final class LockPrefsEditor_ extends EditorHelper<LockPrefsEditor_> {

    LockPrefsEditor_(SharedPreferences preferences) {
      super(preferences);
    }

    public StringPrefEditorField<LockPrefsEditor_> hashForLogout() {
      return stringField("hashForLogout");
    }

    public StringPrefEditorField<LockPrefsEditor_> userEmailForLogout() {
      return stringField("userEmailForLogout");
    }

  }
}
