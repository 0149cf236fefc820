/*
 * Wraps one private preferences file named "Properties" behind typed accessors, one per setting,
 * so callers never handle raw key strings. Each accessor on the outer class pairs a key with a
 * type and a default, and returns a field whose get() gives the stored value or that default.
 * edit() returns the nested editor, which exposes the same keys without defaults. Puts chained on
 * the editor are held until its apply() writes them in one batch. Reader and editor share one
 * SharedPreferences, so a value applied through the editor is what the next reader get() returns.
 */
package com.zalnelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.FloatPrefEditorField;
import org.androidannotations.api.sharedpreferences.FloatPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Holds no state beyond the SharedPreferences handed to the helper base. Each accessor is a single
 * call with a fixed key and default, so there is nothing to set up or close. A key must be read
 * and written with one type: if a value is stored as an int but read through a long field, or the
 * reverse, the platform's get call throws ClassCastException.
 */
public final class Properties_ extends SharedPreferencesHelper {
  
  /**
   * Within a process, Context.getSharedPreferences returns one shared instance per file name. Two
   * Properties_ objects built from different contexts therefore read and write the same data.
   * MODE_PRIVATE limits the file to this app.
   */
  public Properties_(Context context) {
    super(context.getSharedPreferences("Properties", Context.MODE_PRIVATE));
  }
  
  /**
   * Each call wraps the same SharedPreferences in a new editor. Nothing reaches storage until that
   * editor's apply() runs, so an editor dropped without it loses its pending puts.
   */
  public Properties_.PropertiesEditor_ edit() {
    return new Properties_.PropertiesEditor_(getSharedPreferences());
  }
  
  public StringPrefField versionName() {
    // Absence yields "" rather than null, so callers can test isEmpty(). A stored value, even an
    // empty one, wins over the default, so isEmpty() cannot tell "unset" from "set to empty".
    return stringField("versionName", "");
  }
  
  public LongPrefField lastUpdated() {
    // Reads as long, matching the editor's longField("lastUpdated"). Writing this key with any
    // other type makes this get() throw.
    return longField("lastUpdated", (long) 0);
  }
  
  public BooleanPrefField ratingEnabled() {
    // Defaults live only on this reader side. Before any write, ratingEnabled().get() is false;
    // after edit().ratingEnabled().put(true).apply() it is true. Removing the key through the
    // editor brings back false.
    return booleanField("ratingEnabled", false);
  }
  
  public LongPrefField ratingHideDelay() {
    return longField("ratingHideDelay", (long) 0);
  }
  
  public LongPrefField ratingFirstStartDelay() {
    return longField("ratingFirstStartDelay", (long) 0);
  }
  
  public BooleanPrefField ratingSecondFrameEnabled() {
    return booleanField("ratingSecondFrameEnabled", true);
  }
  
  public LongPrefField ratingDuration() {
    // Unlike the zero defaults around it, this one is 3600000. With nothing stored, get() returns
    // 3600000, and clearing the file resets it to 3600000, not 0.
    return longField("ratingDuration", (long) 3600000);
  }
  
  public BooleanPrefField EnableSSL() {
    // Keys are case-sensitive, so "EnableSSL" must keep the same capitalisation here and in the
    // editor. Any other spelling addresses a separate, empty entry that reads as false.
    return booleanField("EnableSSL", false);
  }
  
  public IntPrefField AttemptsNumber() {
    // Stored as int. A differently cased key such as "attemptsNumber" would be a different entry,
    // and would read 0 however often this one is written.
    return intField("AttemptsNumber", (int) 0);
  }
  
  public StringPrefField testModePlaces() {
    return stringField("testModePlaces", "");
  }
  
  public BooleanPrefField testModeEnabled() {
    return booleanField("testModeEnabled", false);
  }
  
  public StringPrefField updateFileVersion() {
    return stringField("updateFileVersion", "");
  }
  
  public BooleanPrefField updateForce() {
    return booleanField("updateForce", false);
  }
  
  public StringPrefField updateFileUrl() {
    return stringField("updateFileUrl", "");
  }
  
  public BooleanPrefField interstitialsEnabled() {
    return booleanField("interstitialsEnabled", false);
  }
  
  public LongPrefField interstitialMinFrequency() {
    // A long default of 900000, while the count just below is an int default of 20. Each must be
    // written through the editor field of the same type.
    return longField("interstitialMinFrequency", (long) 900000);
  }
  
  public IntPrefField interstitialSearchCount() {
    return intField("interstitialSearchCount", (int) 20);
  }
  
  public BooleanPrefField bannersEnabled() {
    return booleanField("bannersEnabled", true);
  }
  
  public StringPrefField adsServerUrl() {
    return stringField("adsServerUrl", "");
  }
  
  public StringPrefField adsInterstitialProviders() {
    return stringField("adsInterstitialProviders", "");
  }
  
  public StringPrefField adsBannerProviders() {
    return stringField("adsBannerProviders", "");
  }
  
  public IntPrefField interstitialsDelay() {
    // Kept as int even though other timing values here are long. Writes must go through the
    // editor's intField("interstitialsDelay"), or get() throws on the type mismatch.
    return intField("interstitialsDelay", (int) 0);
  }
  
  public StringPrefField interstitialsFlows() {
    return stringField("interstitialsFlows", "");
  }
  
  public StringPrefField interstitialPlacements() {
    return stringField("interstitialPlacements", "");
  }
  
  public StringPrefField interstitialMopubPlacements() {
    return stringField("interstitialMopubPlacements", "");
  }
  
  public StringPrefField interstitialFacebookPlacements() {
    return stringField("interstitialFacebookPlacements", "");
  }
  
  public LongPrefField interstitialsFrequency() {
    // The 0L here and the plain 0 in bannerForceRefreshDelay give the same default, because the
    // int literal widens to long when passed to longField.
    return longField("interstitialsFrequency", 0L);
  }
  
  public IntPrefField bannersSearchListPosition() {
    // Position default 10 and frequency default 20 are independent. With nothing stored, the two
    // reads give 10 and 20, and writing one leaves the other at its default.
    return intField("bannersSearchListPosition", 10);
  }
  
  public IntPrefField bannersSearchListFrequency() {
    return intField("bannersSearchListFrequency", 20);
  }
  
  public StringPrefField bannersFlows() {
    return stringField("bannersFlows", "");
  }
  
  public StringPrefField bannersPlacements() {
    return stringField("bannersPlacements", "");
  }
  
  public LongPrefField bannerForceRefreshDelay() {
    // The literal 0 is an int that widens to 0L for longField, so the stored type is still long
    // and matches the editor's longField.
    return longField("bannerForceRefreshDelay", 0);
  }
  
  public StringPrefField trackingId() {
    return stringField("trackingId", "");
  }
  
  public StringPrefField activeTrackingId() {
    return stringField("activeTrackingId", "");
  }
  
  public StringPrefField streamedFilesTrackingId() {
    return stringField("streamedFilesTrackingId", "");
  }
  
  public FloatPrefField sampleRate() {
    // Float field with default 100.0f. Writing this key through an int or long editor field would
    // make this read throw.
    return floatField("sampleRate", 100.0f);
  }
  
  public BooleanPrefField isSendEvent() {
    return booleanField("isSendEvent", true);
  }
  
  public BooleanPrefField isSendException() {
    return booleanField("isSendException", true);
  }
  
  public BooleanPrefField isSendScreen() {
    return booleanField("isSendScreen", true);
  }
  
  public StringPrefField eventsFilter() {
    return stringField("eventsFilter", "");
  }
  
  public StringPrefField exceptionsFilter() {
    return stringField("exceptionsFilter", "");
  }
  
  public StringPrefField eventsSendOnePerDay() {
    return stringField("eventsSendOnePerDay", "");
  }
  
  public BooleanPrefField isRingtoneEnabled() {
    return booleanField("isRingtoneEnabled", false);
  }
  
  public StringPrefField ringtoneCountry() {
    // Unlike most string settings here, an unset value reads as "all", not empty. An isEmpty()
    // check never detects absence; the field's exists() does.
    return stringField("ringtoneCountry", "all");
  }
  
  public StringPrefField ringtoneSearchRequest() {
    return stringField("ringtoneSearchRequest", "");
  }
  
  public StringPrefField helpCenterURL() {
    return stringField("helpCenterURL", "");
  }
  
  public LongPrefField totalUploadingSize() {
    // The running totals default to 0L, and this class has no increment operation. A caller adding
    // to a total must get(), add, and put the sum itself. Two overlapping updates can leave only
    // the later sum.
    return longField("totalUploadingSize", 0L);
  }
  
  public LongPrefField totalDownloadingSize() {
    return longField("totalDownloadingSize", 0L);
  }
  
  public LongPrefField totalAddingToFavouitesSize() {
    // The key string must stay exactly "totalAddingToFavouitesSize" in both this reader and the
    // editor, or reads and writes land on different entries.
    return longField("totalAddingToFavouitesSize", 0L);
  }
  
  public BooleanPrefField tipsEnabled() {
    return booleanField("tipsEnabled", false);
  }
  
  public LongPrefField tipsUsageFrequency() {
    // 86400000L is the shared default for tipsUsageFrequency, tipsUsageDelay, referralPopupDelay
    // and jsCountFrequency. Changing one leaves the others as they are.
    return longField("tipsUsageFrequency", 86400000L);
  }
  
  public LongPrefField tipsUsageDelay() {
    return longField("tipsUsageDelay", 86400000L);
  }
  
  public BooleanPrefField referralEnabled() {
    return booleanField("referralEnabled", false);
  }
  
  public LongPrefField referralPopupDelay() {
    return longField("referralPopupDelay", 86400000L);
  }
  
  public LongPrefField referralBannerFrequency() {
    // 1209600000L equals 14 × 86400000. The same value is the default for backupRemindFrequency.
    return longField("referralBannerFrequency", 1209600000L);
  }
  
  public BooleanPrefField audioSuggestionsEnabled() {
    return booleanField("audioSuggestionsEnabled", true);
  }
  
  public BooleanPrefField searchSuggestionsEnabled() {
    return booleanField("searchSuggestionsEnabled", true);
  }
  
  public IntPrefField searchCutRepetition() {
    return intField("searchCutRepetition", 0);
  }
  
  public LongPrefField keepAliveTimeout() {
    return longField("keepAliveTimeout", 0L);
  }
  
  public LongPrefField settingsUpdateFrequency() {
    // 14400000L is one sixth of the 86400000L default used by several other settings.
    return longField("settingsUpdateFrequency", 14400000L);
  }
  
  public BooleanPrefField notificationsSoundEnabled() {
    return booleanField("notificationsSoundEnabled", false);
  }
  
  public BooleanPrefField alertFirstFileWasShown() {
    return booleanField("alertFirstFileWasShown", false);
  }
  
  public BooleanPrefField waitFileForTutorial() {
    return booleanField("waitFileForTutorial", false);
  }
  
  public BooleanPrefField tutorialIsWaiting() {
    return booleanField("tutorialIsWaiting", false);
  }
  
  public StringPrefField tutorialSourceId() {
    return stringField("tutorialSourceId", "");
  }
  
  public StringPrefField discoveryFolderId() {
    return stringField("discoveryFolderId", "");
  }
  
  public StringPrefField discoveryLocaleFolderId() {
    return stringField("discoveryLocaleFolderId", "");
  }
  
  public BooleanPrefField jsCountEnabled() {
    return booleanField("jsCountEnabled", true);
  }
  
  public LongPrefField jsCountFrequency() {
    return longField("jsCountFrequency", 86400000L);
  }
  
  public BooleanPrefField jsCountBannerEnabled() {
    return booleanField("jsCountBannerEnabled", false);
  }
  
  public BooleanPrefField jsCountInterstitialEnabled() {
    return booleanField("jsCountInterstitialEnabled", false);
  }
  
  public BooleanPrefField downloadPreviewEnabled() {
    return booleanField("downloadPreviewEnabled", false);
  }
  
  public StringPrefField soundCloudKeys() {
    // When nothing is stored, the bracketed default is returned exactly as written. Nothing in
    // this class replaces it.
    return stringField("soundCloudKeys", "[YOUR_SOUNDCLOUD_CLIENT_ID]");
  }
  
  public StringPrefField searchFillRate() {
    return stringField("searchFillRate", "");
  }
  
  public BooleanPrefField playerShown() {
    return booleanField("playerShown", false);
  }
  
  public BooleanPrefField playerExpanded() {
    return booleanField("playerExpanded", false);
  }
  
  public BooleanPrefField playoEnabled() {
    return booleanField("playoEnabled", true);
  }
  
  public StringPrefField playoClientId() {
    // Non-empty defaults here and in playoDeviceType mean an unset value is returned as that text,
    // so only exists() shows whether anything was stored.
    return stringField("playoClientId", "YOUR_PLAYO_CLIENT_ID");
  }
  
  public StringPrefField playoDeviceType() {
    return stringField("playoDeviceType", "AndroidDevice");
  }
  
  public StringPrefField playoVersionName() {
    return stringField("playoVersionName", "");
  }
  
  public BooleanPrefField searchArtistsEnabled() {
    return booleanField("searchArtistsEnabled", true);
  }
  
  public BooleanPrefField searchAlbumsEnabled() {
    return booleanField("searchAlbumsEnabled", true);
  }
  
  public BooleanPrefField searchPlaylistsEnabled() {
    return booleanField("searchPlaylistsEnabled", true);
  }
  
  public StringPrefField handleExceptions() {
    return stringField("handleExceptions", "");
  }
  
  public BooleanPrefField discoveryRadioEnabled() {
    return booleanField("discoveryRadioEnabled", true);
  }
  
  public BooleanPrefField discoveryArtistsEnabled() {
    return booleanField("discoveryArtistsEnabled", true);
  }
  
  public BooleanPrefField discoveryAlbumsEnabled() {
    return booleanField("discoveryAlbumsEnabled", true);
  }
  
  public StringPrefField discoveryPlaylistProviders() {
    return stringField("discoveryPlaylistProviders", "");
  }
  
  public StringPrefField discoveryGenresProviders() {
    return stringField("discoveryGenresProviders", "");
  }
  
  public StringPrefField cacheUserEnabled() {
    // Stored as a string despite the "Enabled" name. An unset value reads as "", not false, and
    // writing this key through a boolean editor field would make this read throw.
    return stringField("cacheUserEnabled", "");
  }
  
  public StringPrefField cacheSearchEnabled() {
    return stringField("cacheSearchEnabled", "");
  }
  
  public StringPrefField cacheUserDisabledForLocales() {
    return stringField("cacheUserDisabledForLocales", "");
  }
  
  public StringPrefField cacheSearchDisabledForLocales() {
    return stringField("cacheSearchDisabledForLocales", "");
  }
  
  public StringPrefField cacheLikedDisabledForLocales() {
    return stringField("cacheLikedDisabledForLocales", "");
  }
  
  public BooleanPrefField cacheSecureEnabled() {
    // One of the few boolean settings that defaults to true, so removing the key turns it back on
    // rather than off.
    return booleanField("cacheSecureEnabled", true);
  }
  
  public LongPrefField backupRemindFrequency() {
    return longField("backupRemindFrequency", 1209600000L);
  }
  
  public StringPrefField searchSuggestionsProvider() {
    // Non-empty default: an unset value reads as "4shared", so callers see that text until a
    // different string is stored.
    return stringField("searchSuggestionsProvider", "4shared");
  }
  
  public StringPrefField searchSuggestionsUrl() {
    return stringField("searchSuggestionsUrl", "");
  }
  
  public StringPrefField requestUserAgent() {
    // Returned as written, including the bracketed token, whenever the key is unset. Any
    // substitution of that token must be done by the caller.
    return stringField("requestUserAgent", "ExoPlayerDemo/2.40.08.090 (Linux;Android [OSVER]) ExoPlayerLib/1.5.8");
  }
  
  public BooleanPrefField discoveryArtistsCoversEnabled() {
    return booleanField("discoveryArtistsCoversEnabled", false);
  }
  
  public BooleanPrefField discoveryAlbumsCoversEnabled() {
    return booleanField("discoveryAlbumsCoversEnabled", false);
  }
  
  public BooleanPrefField discoveryPlaylistsCoversEnabled() {
    return booleanField("discoveryPlaylistsCoversEnabled", true);
  }
  
  public BooleanPrefField searchAlbumsCoversEnabled() {
    return booleanField("searchAlbumsCoversEnabled", false);
  }
  
  public BooleanPrefField searchArtistsCoversEnabled() {
    return booleanField("searchArtistsCoversEnabled", false);
  }
  
  public BooleanPrefField searchPlaylistsCoversEnabled() {
    return booleanField("searchPlaylistsCoversEnabled", true);
  }
  
  public BooleanPrefField appseeEnabled() {
    return booleanField("appseeEnabled", false);
  }
  
  public FloatPrefField appseePercent() {
    // Float default of 1.0f, unlike sampleRate's 100.0f. Each key keeps its own default and type.
    return floatField("appseePercent", 1.0f);
  }
  
  public BooleanPrefField likedEnabled() {
    return booleanField("likedEnabled", true);
  }
  
  /**
   * EditorHelper is parameterised by this class itself, so each field's put or remove returns this
   * editor. That lets several updates chain before one final apply().
   */
  public static final class PropertiesEditor_ extends EditorHelper<PropertiesEditor_> {
    
    /**
     * Package-private, so code outside this package can obtain an editor only through
     * Properties_.edit(), which binds it to the "Properties" file.
     */
    PropertiesEditor_(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }
    
    public StringPrefEditorField<PropertiesEditor_> versionName() {
      // Editor fields carry no defaults. Calling remove() on one deletes the key, and the reader
      // then falls back to its own default; for versionName that is "".
      return stringField("versionName");
    }
    
    public LongPrefEditorField<PropertiesEditor_> lastUpdated() {
      return longField("lastUpdated");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> ratingEnabled() {
      return booleanField("ratingEnabled");
    }
    
    public LongPrefEditorField<PropertiesEditor_> ratingHideDelay() {
      return longField("ratingHideDelay");
    }
    
    public LongPrefEditorField<PropertiesEditor_> ratingFirstStartDelay() {
      return longField("ratingFirstStartDelay");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> ratingSecondFrameEnabled() {
      return booleanField("ratingSecondFrameEnabled");
    }
    
    public LongPrefEditorField<PropertiesEditor_> ratingDuration() {
      return longField("ratingDuration");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> EnableSSL() {
      return booleanField("EnableSSL");
    }
    
    public IntPrefEditorField<PropertiesEditor_> AttemptsNumber() {
      // Written as int, matching the reader's IntPrefField. Both sides must keep the exact key
      // "AttemptsNumber".
      return intField("AttemptsNumber");
    }
    
    public StringPrefEditorField<PropertiesEditor_> testModePlaces() {
      return stringField("testModePlaces");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> testModeEnabled() {
      return booleanField("testModeEnabled");
    }
    
    public StringPrefEditorField<PropertiesEditor_> updateFileVersion() {
      return stringField("updateFileVersion");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> updateForce() {
      return booleanField("updateForce");
    }
    
    public StringPrefEditorField<PropertiesEditor_> updateFileUrl() {
      return stringField("updateFileUrl");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> interstitialsEnabled() {
      return booleanField("interstitialsEnabled");
    }
    
    public LongPrefEditorField<PropertiesEditor_> interstitialMinFrequency() {
      return longField("interstitialMinFrequency");
    }
    
    public IntPrefEditorField<PropertiesEditor_> interstitialSearchCount() {
      return intField("interstitialSearchCount");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> bannersEnabled() {
      return booleanField("bannersEnabled");
    }
    
    public StringPrefEditorField<PropertiesEditor_> adsServerUrl() {
      return stringField("adsServerUrl");
    }
    
    public StringPrefEditorField<PropertiesEditor_> adsInterstitialProviders() {
      return stringField("adsInterstitialProviders");
    }
    
    public StringPrefEditorField<PropertiesEditor_> adsBannerProviders() {
      return stringField("adsBannerProviders");
    }
    
    public IntPrefEditorField<PropertiesEditor_> interstitialsDelay() {
      // Written as int to match the reader's intField. A long written here would make the reader's
      // get() throw.
      return intField("interstitialsDelay");
    }
    
    public StringPrefEditorField<PropertiesEditor_> interstitialsFlows() {
      return stringField("interstitialsFlows");
    }
    
    public StringPrefEditorField<PropertiesEditor_> interstitialPlacements() {
      return stringField("interstitialPlacements");
    }
    
    public StringPrefEditorField<PropertiesEditor_> interstitialMopubPlacements() {
      return stringField("interstitialMopubPlacements");
    }
    
    public StringPrefEditorField<PropertiesEditor_> interstitialFacebookPlacements() {
      return stringField("interstitialFacebookPlacements");
    }
    
    public LongPrefEditorField<PropertiesEditor_> interstitialsFrequency() {
      return longField("interstitialsFrequency");
    }
    
    public IntPrefEditorField<PropertiesEditor_> bannersSearchListPosition() {
      return intField("bannersSearchListPosition");
    }
    
    public IntPrefEditorField<PropertiesEditor_> bannersSearchListFrequency() {
      return intField("bannersSearchListFrequency");
    }
    
    public StringPrefEditorField<PropertiesEditor_> bannersFlows() {
      return stringField("bannersFlows");
    }
    
    public StringPrefEditorField<PropertiesEditor_> bannersPlacements() {
      return stringField("bannersPlacements");
    }
    
    public LongPrefEditorField<PropertiesEditor_> bannerForceRefreshDelay() {
      return longField("bannerForceRefreshDelay");
    }
    
    public StringPrefEditorField<PropertiesEditor_> trackingId() {
      return stringField("trackingId");
    }
    
    public StringPrefEditorField<PropertiesEditor_> activeTrackingId() {
      return stringField("activeTrackingId");
    }
    
    public StringPrefEditorField<PropertiesEditor_> streamedFilesTrackingId() {
      return stringField("streamedFilesTrackingId");
    }
    
    public FloatPrefEditorField<PropertiesEditor_> sampleRate() {
      // Written as float to match the reader's FloatPrefField with default 100.0f.
      return floatField("sampleRate");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> isSendEvent() {
      return booleanField("isSendEvent");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> isSendException() {
      return booleanField("isSendException");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> isSendScreen() {
      return booleanField("isSendScreen");
    }
    
    public StringPrefEditorField<PropertiesEditor_> eventsFilter() {
      return stringField("eventsFilter");
    }
    
    public StringPrefEditorField<PropertiesEditor_> exceptionsFilter() {
      return stringField("exceptionsFilter");
    }
    
    public StringPrefEditorField<PropertiesEditor_> eventsSendOnePerDay() {
      return stringField("eventsSendOnePerDay");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> isRingtoneEnabled() {
      return booleanField("isRingtoneEnabled");
    }
    
    public StringPrefEditorField<PropertiesEditor_> ringtoneCountry() {
      // Removing this key brings the reader back to "all" on the next get(), not to an empty
      // string.
      return stringField("ringtoneCountry");
    }
    
    public StringPrefEditorField<PropertiesEditor_> ringtoneSearchRequest() {
      return stringField("ringtoneSearchRequest");
    }
    
    public StringPrefEditorField<PropertiesEditor_> helpCenterURL() {
      return stringField("helpCenterURL");
    }
    
    public LongPrefEditorField<PropertiesEditor_> totalUploadingSize() {
      return longField("totalUploadingSize");
    }
    
    public LongPrefEditorField<PropertiesEditor_> totalDownloadingSize() {
      return longField("totalDownloadingSize");
    }
    
    public LongPrefEditorField<PropertiesEditor_> totalAddingToFavouitesSize() {
      // Key spelling matches the reader's exactly. Changing either one alone would split the total
      // across two entries.
      return longField("totalAddingToFavouitesSize");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> tipsEnabled() {
      return booleanField("tipsEnabled");
    }
    
    public LongPrefEditorField<PropertiesEditor_> tipsUsageFrequency() {
      return longField("tipsUsageFrequency");
    }
    
    public LongPrefEditorField<PropertiesEditor_> tipsUsageDelay() {
      return longField("tipsUsageDelay");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> referralEnabled() {
      return booleanField("referralEnabled");
    }
    
    public LongPrefEditorField<PropertiesEditor_> referralPopupDelay() {
      return longField("referralPopupDelay");
    }
    
    public LongPrefEditorField<PropertiesEditor_> referralBannerFrequency() {
      return longField("referralBannerFrequency");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> audioSuggestionsEnabled() {
      return booleanField("audioSuggestionsEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> searchSuggestionsEnabled() {
      return booleanField("searchSuggestionsEnabled");
    }
    
    public IntPrefEditorField<PropertiesEditor_> searchCutRepetition() {
      return intField("searchCutRepetition");
    }
    
    public LongPrefEditorField<PropertiesEditor_> keepAliveTimeout() {
      return longField("keepAliveTimeout");
    }
    
    public LongPrefEditorField<PropertiesEditor_> settingsUpdateFrequency() {
      return longField("settingsUpdateFrequency");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> notificationsSoundEnabled() {
      return booleanField("notificationsSoundEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> alertFirstFileWasShown() {
      return booleanField("alertFirstFileWasShown");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> waitFileForTutorial() {
      return booleanField("waitFileForTutorial");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> tutorialIsWaiting() {
      return booleanField("tutorialIsWaiting");
    }
    
    public StringPrefEditorField<PropertiesEditor_> tutorialSourceId() {
      return stringField("tutorialSourceId");
    }
    
    public StringPrefEditorField<PropertiesEditor_> discoveryFolderId() {
      return stringField("discoveryFolderId");
    }
    
    public StringPrefEditorField<PropertiesEditor_> discoveryLocaleFolderId() {
      return stringField("discoveryLocaleFolderId");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> jsCountEnabled() {
      return booleanField("jsCountEnabled");
    }
    
    public LongPrefEditorField<PropertiesEditor_> jsCountFrequency() {
      return longField("jsCountFrequency");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> jsCountBannerEnabled() {
      return booleanField("jsCountBannerEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> jsCountInterstitialEnabled() {
      return booleanField("jsCountInterstitialEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> downloadPreviewEnabled() {
      return booleanField("downloadPreviewEnabled");
    }
    
    public StringPrefEditorField<PropertiesEditor_> soundCloudKeys() {
      return stringField("soundCloudKeys");
    }
    
    public StringPrefEditorField<PropertiesEditor_> searchFillRate() {
      return stringField("searchFillRate");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> playerShown() {
      return booleanField("playerShown");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> playerExpanded() {
      return booleanField("playerExpanded");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> playoEnabled() {
      return booleanField("playoEnabled");
    }
    
    public StringPrefEditorField<PropertiesEditor_> playoClientId() {
      return stringField("playoClientId");
    }
    
    public StringPrefEditorField<PropertiesEditor_> playoDeviceType() {
      return stringField("playoDeviceType");
    }
    
    public StringPrefEditorField<PropertiesEditor_> playoVersionName() {
      return stringField("playoVersionName");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> searchArtistsEnabled() {
      return booleanField("searchArtistsEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> searchAlbumsEnabled() {
      return booleanField("searchAlbumsEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> searchPlaylistsEnabled() {
      return booleanField("searchPlaylistsEnabled");
    }
    
    public StringPrefEditorField<PropertiesEditor_> handleExceptions() {
      return stringField("handleExceptions");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> discoveryRadioEnabled() {
      return booleanField("discoveryRadioEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> discoveryArtistsEnabled() {
      return booleanField("discoveryArtistsEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> discoveryAlbumsEnabled() {
      return booleanField("discoveryAlbumsEnabled");
    }
    
    public StringPrefEditorField<PropertiesEditor_> discoveryPlaylistProviders() {
      return stringField("discoveryPlaylistProviders");
    }
    
    public StringPrefEditorField<PropertiesEditor_> discoveryGenresProviders() {
      return stringField("discoveryGenresProviders");
    }
    
    public StringPrefEditorField<PropertiesEditor_> cacheUserEnabled() {
      // String editor field, matching the reader. Putting a boolean under this key through any
      // other path would make the reader's get() throw.
      return stringField("cacheUserEnabled");
    }
    
    public StringPrefEditorField<PropertiesEditor_> cacheSearchEnabled() {
      return stringField("cacheSearchEnabled");
    }
    
    public StringPrefEditorField<PropertiesEditor_> cacheUserDisabledForLocales() {
      return stringField("cacheUserDisabledForLocales");
    }
    
    public StringPrefEditorField<PropertiesEditor_> cacheSearchDisabledForLocales() {
      return stringField("cacheSearchDisabledForLocales");
    }
    
    public StringPrefEditorField<PropertiesEditor_> cacheLikedDisabledForLocales() {
      return stringField("cacheLikedDisabledForLocales");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> cacheSecureEnabled() {
      return booleanField("cacheSecureEnabled");
    }
    
    public LongPrefEditorField<PropertiesEditor_> backupRemindFrequency() {
      return longField("backupRemindFrequency");
    }
    
    public StringPrefEditorField<PropertiesEditor_> searchSuggestionsProvider() {
      return stringField("searchSuggestionsProvider");
    }
    
    public StringPrefEditorField<PropertiesEditor_> searchSuggestionsUrl() {
      return stringField("searchSuggestionsUrl");
    }
    
    public StringPrefEditorField<PropertiesEditor_> requestUserAgent() {
      // A put replaces the default user agent text completely. Removing the key restores the
      // default string, bracketed token included.
      return stringField("requestUserAgent");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> discoveryArtistsCoversEnabled() {
      return booleanField("discoveryArtistsCoversEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> discoveryAlbumsCoversEnabled() {
      return booleanField("discoveryAlbumsCoversEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> discoveryPlaylistsCoversEnabled() {
      return booleanField("discoveryPlaylistsCoversEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> searchAlbumsCoversEnabled() {
      return booleanField("searchAlbumsCoversEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> searchArtistsCoversEnabled() {
      return booleanField("searchArtistsCoversEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> searchPlaylistsCoversEnabled() {
      return booleanField("searchPlaylistsCoversEnabled");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> appseeEnabled() {
      return booleanField("appseeEnabled");
    }
    
    public FloatPrefEditorField<PropertiesEditor_> appseePercent() {
      // Float, matching the reader's floatField("appseePercent", 1.0f).
      return floatField("appseePercent");
    }
    
    public BooleanPrefEditorField<PropertiesEditor_> likedEnabled() {
      // To add a setting, add both a reader accessor with its default and an editor accessor here.
      // The two must use the identical key string and the same value type.
      return booleanField("likedEnabled");
    }
    
  }
  
}
