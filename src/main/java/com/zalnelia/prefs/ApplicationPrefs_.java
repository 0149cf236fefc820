/*
 * Gives typed AndroidAnnotations accessors for the SharedPreferences file "ApplicationPrefs". Each
 * getter returns a field wrapper for one key with the default that applies when the key is unset.
 * edit() returns a chained editor whose field methods use the same key strings. A key changed on
 * only one side would read and write different entries.
 */
package com.zalnelia.prefs;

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
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class ApplicationPrefs_ extends SharedPreferencesHelper {

  public ApplicationPrefs_(Context context) {
    // Private mode restricts the file to this application.
    super(context.getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE));
  }

  /**
   * Each call creates a new editor, so changes made on one editor are not seen by another.
   */
  public ApplicationPrefsEditor_ edit() {
    return new ApplicationPrefsEditor_(getSharedPreferences());
  }

  /**
   * @return "" by default
   */
  public StringPrefField lastAppVersion() {
    return stringField("lastAppVersion", "");
  }

  /**
   * @return false by default
   */
  public BooleanPrefField isRunAfterUpdate() {
    return booleanField("isRunAfterUpdate", false);
  }

  /**
   * @return false by default
   */
  public BooleanPrefField isSetingsUpdate() {
    return booleanField("isSetingsUpdate", false);
  }

  /**
   * @return 0 by default
   */
  public LongPrefField lastTimeUpdateJsCount() {
    return longField("lastTimeUpdateJsCount", 0L);
  }

  /**
   * @return 0 by default
   */
  public LongPrefField lastSendEventActiveUser() {
    return longField("lastSendEventActiveUser", 0L);
  }

  /**
   * @return false by default
   */
  public BooleanPrefField isScanningSdCard() {
    return booleanField("isScanningSdCard", false);
  }

  /**
   * @return -1 by default
   */
  public IntPrefField userAppseePercent() {
    // Unlike the other numeric keys, this one reads -1 when unset, not 0.
    return intField("userAppseePercent", -1);
  }

  /**
   * @return false by default
   */
  public BooleanPrefField isEnabledAppsee() {
    return booleanField("isEnabledAppsee", false);
  }

  /**
   * Each method returns a typed field that sets one key and returns this editor, so several keys
   * can be changed in one chain.
   */
  public static final class ApplicationPrefsEditor_ extends EditorHelper<ApplicationPrefsEditor_> {

    /**
     * Package-private, so editors are obtained only through edit().
     */
    ApplicationPrefsEditor_(SharedPreferences preferences) {
      super(preferences);
    }

    public StringPrefEditorField<ApplicationPrefsEditor_> lastAppVersion() {
      return stringField("lastAppVersion");
    }

    public BooleanPrefEditorField<ApplicationPrefsEditor_> isRunAfterUpdate() {
      return booleanField("isRunAfterUpdate");
    }

    public BooleanPrefEditorField<ApplicationPrefsEditor_> isSetingsUpdate() {
      return booleanField("isSetingsUpdate");
    }

    public LongPrefEditorField<ApplicationPrefsEditor_> lastTimeUpdateJsCount() {
      return longField("lastTimeUpdateJsCount");
    }

    public LongPrefEditorField<ApplicationPrefsEditor_> lastSendEventActiveUser() {
      return longField("lastSendEventActiveUser");
    }

    public BooleanPrefEditorField<ApplicationPrefsEditor_> isScanningSdCard() {
      return booleanField("isScanningSdCard");
    }

    public IntPrefEditorField<ApplicationPrefsEditor_> userAppseePercent() {
      return intField("userAppseePercent");
    }

    public BooleanPrefEditorField<ApplicationPrefsEditor_> isEnabledAppsee() {
      return booleanField("isEnabledAppsee");
    }

  }
}
