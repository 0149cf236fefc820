/*
 * Gives typed accessors for the two keys in the SharedPreferences file "DLNAPrefs", together with
 * a chained editor that writes them. The key strings in the getters and in the editor must stay
 * identical.
 */
package com.zalnelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class DLNAPrefs_ extends SharedPreferencesHelper {

  public DLNAPrefs_(Context context) {
    super(context.getSharedPreferences("DLNAPrefs", Context.MODE_PRIVATE));
  }

  /**
   * Each call creates a new editor.
   */
  public DLNAPrefsEditor_ edit() {
    return new DLNAPrefsEditor_(getSharedPreferences());
  }

  /**
   * @return false by default
   */
  public BooleanPrefField allowedAccsessToContent() {
    // Reads false until a value is written.
    return booleanField("allowedAccsessToContent", false);
  }

  /**
   * @return "" by default
   */
  public StringPrefField dlnaUUID() {
    // Reads an empty string until a value is written.
    return stringField("dlnaUUID", "");
  }

  public static final class DLNAPrefsEditor_ extends EditorHelper<DLNAPrefsEditor_> {

    DLNAPrefsEditor_(SharedPreferences preferences) {
      super(preferences);
    }

    public BooleanPrefEditorField<DLNAPrefsEditor_> allowedAccsessToContent() {
      return booleanField("allowedAccsessToContent");
    }

    public StringPrefEditorField<DLNAPrefsEditor_> dlnaUUID() {
      return stringField("dlnaUUID");
    }

  }
}
