/*
 * Gives typed AndroidAnnotations accessors for the SharedPreferences file "CameraUploadPrefs".
 * Getters return field wrappers with the defaults used when a key is unset. edit() returns a
 * chained editor that writes the same keys, so each key string must match on both sides.
 */
package com.zalnelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class CameraUploadPrefs_ extends SharedPreferencesHelper {

  public CameraUploadPrefs_(Context context) {
    // The file is opened in private mode, so it stays within this application.
    super(context.getSharedPreferences("CameraUploadPrefs", Context.MODE_PRIVATE));
  }

  /**
   * A new editor is created on every call.
   */
  public CameraUploadPrefsEditor_ edit() {
    return new CameraUploadPrefsEditor_(getSharedPreferences());
  }

  /**
   * @return false by default
   */
  public BooleanPrefField cameraUploadActive() {
    return booleanField("cameraUploadActive", false);
  }

  /**
   * @return "" by default
   */
  public StringPrefField cameraUploadNetworkType() {
    return stringField("cameraUploadNetworkType", "");
  }

  /**
   * @return "" by default
   */
  public StringPrefField cameraUploadFolderId() {
    return stringField("cameraUploadFolderId", "");
  }

  /**
   * @return 0 by default
   */
  public LongPrefField cameraUploadLastTimestamp() {
    return longField("cameraUploadLastTimestamp", 0L);
  }

  /**
   * @return true by default
   */
  public BooleanPrefField cameraUploadWifiOnly() {
    // This is the only key here that defaults to true, so it reads true until false is written.
    return booleanField("cameraUploadWifiOnly", true);
  }

  /**
   * @return false by default
   */
  public BooleanPrefField cameraUploadExistingFiles() {
    return booleanField("cameraUploadExistingFiles", false);
  }

  /**
   * Each method returns a typed field that sets one key and returns this editor for chaining.
   */
  public static final class CameraUploadPrefsEditor_ extends EditorHelper<CameraUploadPrefsEditor_> {

    /**
     * Package-private, so editors come only from edit().
     */
    CameraUploadPrefsEditor_(SharedPreferences preferences) {
      super(preferences);
    }

    public BooleanPrefEditorField<CameraUploadPrefsEditor_> cameraUploadActive() {
      return booleanField("cameraUploadActive");
    }

    public StringPrefEditorField<CameraUploadPrefsEditor_> cameraUploadNetworkType() {
      return stringField("cameraUploadNetworkType");
    }

    public StringPrefEditorField<CameraUploadPrefsEditor_> cameraUploadFolderId() {
      return stringField("cameraUploadFolderId");
    }

    public LongPrefEditorField<CameraUploadPrefsEditor_> cameraUploadLastTimestamp() {
      return longField("cameraUploadLastTimestamp");
    }

    public BooleanPrefEditorField<CameraUploadPrefsEditor_> cameraUploadWifiOnly() {
      return booleanField("cameraUploadWifiOnly");
    }

    public BooleanPrefEditorField<CameraUploadPrefsEditor_> cameraUploadExistingFiles() {
      return booleanField("cameraUploadExistingFiles");
    }

  }
}
