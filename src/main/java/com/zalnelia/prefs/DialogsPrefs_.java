/*
 * Gives typed accessors for the int and boolean keys in the SharedPreferences file "DialogsPrefs",
 * plus a chained editor that writes them. The key strings must match between the getters and the
 * editor.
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

public final class DialogsPrefs_ extends SharedPreferencesHelper {

  public DialogsPrefs_(Context context) {
    super(context.getSharedPreferences("DialogsPrefs", Context.MODE_PRIVATE));
  }

  /**
   * A new editor is created on every call.
   */
  public DialogsPrefsEditor_ edit() {
    return new DialogsPrefsEditor_(getSharedPreferences());
  }

  /**
   * @return -1 by default
   */
  public IntPrefField currentAction() {
    // When the key is unset this reads -1, not 0.
    return intField("currentAction", -1);
  }

  /**
   * @return false by default
   */
  public BooleanPrefField isUseAlways() {
    return booleanField("isUseAlways", false);
  }

  public static final class DialogsPrefsEditor_ extends EditorHelper<DialogsPrefsEditor_> {

    DialogsPrefsEditor_(SharedPreferences preferences) {
      super(preferences);
    }

    public IntPrefEditorField<DialogsPrefsEditor_> currentAction() {
      return intField("currentAction");
    }

    public BooleanPrefEditorField<DialogsPrefsEditor_> isUseAlways() {
      return booleanField("isUseAlways");
    }

  }
}
