/*
 * Loads remote application settings for the installed app version, falling back to the "default"
 * set, and copies them into the stored Properties_ preferences through one editor. update()
 * fetches under an AtomicBoolean guard, so a call made while another is running returns false. It
 * hands a non-empty result to put(), which maps each known key to a typed preference with a
 * fallback and then announces the change. checkForUpdate() uses the stored version, last-update
 * time and frequency to decide whether to call update(), and records the outcome in the app
 * preferences. initAutoUpdate() registers a receiver that reruns that check in the background on
 * each app-resume broadcast.
 */
package com.zalnelia.forshared.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4Settings;
import com.zalnelia.executor.EventsController;
import com.zalnelia.executor.Executor;
import com.zalnelia.forshared.Api;
import com.zalnelia.prefs.ApplicationPrefs_;
import com.zalnelia.prefs.Properties_;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.ExceptionWrapper;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class PropertiesUtils {
    /**
     * Log tag for every message from this class. It differs from the class name, so search the
     * logs for "CloudSettingsStore".
     */
    private static final String TAG = "CloudSettingsStore";

    public static final String RINGTONE_COUNTRY_ALL = "all";

    /**
     * One hour in milliseconds, 60 × 60 × 1000 = 3,600,000. It is the rating duration default and
     * is scaled for the interstitial and settings-update defaults.
     */
    private static final long HOUR_DURATION = 3600000L;
    /**
     * One day in milliseconds, 24 × HOUR_DURATION = 86,400,000. It is the default for tips,
     * referral popup and jscount durations and, times 14, for the referral banner and backup
     * reminder.
     */
    private static final long DAY_DURATION = 86400000L;

    private static final String ATTEMPTS_NUMBER = "AttemptsNumber";
    private static final String ENABLE_SSL = "EnableSSL";

    /*
     * Rate settings
     */
    private static final String RATING_ENABLED = "ratingEnabled";
    /**
     * Newer key for the rating switch. put() reads it first and falls back to RATING_ENABLED only
     * when it is missing or empty.
     */
    private static final String RATING_ENABLED_V2 = "rate.enabled";
    private static final String RATING_START_DELAY = "rate.start.delay";
    private static final String RATING_REMIND_DELAY = "rate.remind.delay";
    private static final String RATING_DURATION = "rate.duration";
    private static final String RATING_SECOND_FRAME_ENABLED = "rate.second.frame.enabled";

    /*
    * Backups
    *
    * */

    private static final String BACKUP_REMINDER_FREQUENCY = "backup.remind.delay";

    /*
     * Android update settings
     */
    private static final String UPDATE_VERSION = "android.update.version";
    private static final String UPDATE_FORCE = "android.update.force";
    private static final String UPDATE_URL = "android.update.file.url";


    /*
     * Ads settings
     */
    private static final String ADS_SERVER_URL = "ads.epom.server.url";

    private static final String TEST_MODE_ENABLED = "mode.test.enabled";
    private static final String TEST_MODE_PLACES = "mode.test.places";

    private static final String BANNERS_ENABLED = "ads.banner.enabled";
    private static final String BANNERS_FLOW = "ads.banner.flows";
    private static final String BANNERS_PLACEMENTS = "ads.banner.placements";
    private static final String BANNERS_SEARCH_LIST_POS = "ads.banner.search.list.position";
    private static final String BANNERS_SEARCH_LIST_FREQ = "ads.banner.search.list.frequency";
    private static final String BANNERS_PROVIDERS = "ads.banner.providers";
    private static final String BANNER_REFRESH_DELAY = "ads.banner.refresh.delay";

    private static final String INTERSTITIALS_ENABLED = "ads.interstitial.enabled";
    private static final String INTERSTITIALS_FREQUENCY = "ads.interstitial.frequency";
    private static final String INTERSTITIAL_MIN_FREQUENCY = "ads.interstitial.frequency.min";
    private static final String INTERSTITIAL_SEARCH_COUNT = "ads.interstitial.search.count";
    private static final String INTERSTITIALS_DELAY = "ads.interstitial.delay";
    private static final String INTERSTITIALS_FLOWS = "ads.interstitial.flows";
    private static final String INTERSTITIAL_PLACEMENTS = "ads.interstitial.placements";
    private static final String INTERSTITIAL_MOPUB_PLACEMENTS = "ads.interstitial.placements.mopub";
    private static final String INTERSTITIAL_FACEBOOK_PLACEMENTS = "ads.interstitial.placements.facebook";
    private static final String INTESTITIAL_PROVIDERS = "ads.interstitial.providers.percents";

    /*
     * Analytics settings
     */

    private static final String GA_TRACKING_ID = "ga.tracking.id";
    private static final String GA_STREAMED_FILES_TRACKING_ID = "ga.streamed.files.tracking.id";
    private static final String GA_ACTIVE_TRACKING_ID = "ga.active.tracking.id";
    private static final String GA_SAMPLE_RATE = "ga.sample.rate";
    private static final String GA_SEND_SCREEN = "ga.send.screen";
    private static final String GA_SEND_EVENT = "ga.send.event";
    private static final String GA_SEND_EXCEPTION = "ga.send.exception";
    private static final String GA_EVENTS_FILTER = "ga.events.filter";
    private static final String GA_ERRORS_FILTER = "ga.errors.filter";
    private static final String GA_EVENTS_SEND_ONE_PER_DAY = "ga.events.send.one.per.day";

    /*
     * Audio tracks settings
     */
    private static final String AUDIO_SUGGESTIONS_ENABLED = "audio.suggestions.enabled";

    /*
     * Search settings
     */
    private static final String SEARCH_SUGGESTIONS_ENABLED = "search.suggestions.enabled";
    private static final String SEARCH_CUT_REPETITION = "search.cut.repetition";
    private static final String SEARCH_FILL_RATE = "search.fill.rate";
    private static final String SEARCH_SUGGESTION_PROVIDER = "search.suggestions.provider";
    private static final String SEARCH_SUGGESTION_URL = "search.suggestions.url";

    /*
     * Help settings
     */
    private static final String HELP_CENTER_URL = "help.center.url";

    /*
     * Tip settings
     */
    private static final String TIPS_ENABLED = "tips.enabled";
    private static final String TIPS_USAGE_FREQUENCY = "tips.usage.frequency";
    private static final String TIPS_USAGE_DELAY = "tips.usage.delay";

    /*
     * Referral settings
     */
    private static final String REFERRAL_ENABLED = "referral.enabled";
    private static final String REFERRAL_POPUP_DELAY = "referral.popup.delay";
    private static final String REFERRAL_BUNNER_FREQUENCY = "referral.banner.frequency";

    private static final String KEEP_ALIVE_TIMEOUT = "keepalive.timeout";
    private static final String SETTINGS_UPDATE_FREQUENCY = "settings.update.frequency";
    private static final String NOTIFICATIONS_SOUND_ENABLED = "notifications.sound.enabled";

    private static final String DISCOVERY_FOLDER_ID = "discovery.folder_id";

    // Discovery
    private static final String DISCOVERY_ARTIST_ENABLED = "discovery.artists.enabled";
    private static final String DISCOVERY_ALBUMS_ENABLED = "discovery.albums.enabled";

    private static final String DISCOVERY_PLAYLISTS_PROVIDERS = "discovery.playlists.providers";
    private static final String DISCOVERY_GENRES_PROVIDERS = "discovery.genres.providers";

    private static final String JS_COUNT_ENABLED = "jscount.active.enabled";
    private static final String JS_COUNT_FREQUENCY = "jscount.active.frequency";
    private static final String JS_COUNT_BANNER_ENABLED = "jscount.banner.enabled";
    private static final String JS_COUNT_INTERSTITIAL_ENABLED = "jscount.interstitial.enabled";

    private static final String DOWNLOAD_PREVIEW_ENABLED = "download.preview.enabled";

    private static final String PLAYO_ENABLED = "playo.enabled";
    private static final String PLAYO_CLIENT_ID = "playo.clientId";
    private static final String PLAYO_VERSION_NAME = "playo.versionName";
    private static final String PLAYO_DEVICE_TYPE = "playo.deviceType";

    /**
     * The value of this key is masked as "***" in the debug log and reshaped into a JSON array
     * before it is stored.
     */
    private static final String SOUND_CLOUD_KEYS = "app.keys.soundcloud";
    private static final String REQUEST_USER_AGENT_SC = "request.user.agent.sc";

    // Search item covers option
    private static final String SEARCH_ALBUMS_COVERS_ENABLED       = "search.albums.covers.enabled";
    private static final String SEARCH_ARTISTS_COVERS_ENABLED      = "search.artists.covers.enabled";
    private static final String SEARCH_PLAYLISTS_COVERS_ENABLED    = "search.playlists.covers.enabled";

    private static final String DISCOVERY_ALBUMS_COVERS_ENABLED    = "discovery.albums.covers.enabled";
    private static final String DISCOVERY_ARTISTS_COVERS_ENABLED   = "discovery.artists.covers.enabled";
    private static final String DISCOVERY_PLAYLISTS_COVERS_ENABLED = "discovery.playlists.covers.enabled";

    // Liked tracks
    private static final String LIKED_ENABLED = "ls.liked.enabled";

    // Appsee settings
    private static final String APPSEE_PERCENT = "appsee.percent";
    private static final String APPSEE_ENABLED = "appsee.enabled";

    private static final String GA_SEARCH_ALBUMS_ENABLED    = "search.albums.enabled";
    private static final String GA_SEARCH_ARTISTS_ENABLED   = "search.artists.enabled";
    private static final String GA_SEARCH_PLAYLISTS_ENABLED = "search.playlists.enabled";

    private static final String HANDLE_EXCEPTIONS = "handle.exceptions";

    /*
     * Local storage settings
     */
    private static final String LS_USER_ENABLED = "ls.user.enabled";
    private static final String LS_SEARCH_ENABLED = "ls.search.enabled";

    private static final String LS_USER_DISABLED_LOCALE = "ls.user.disabled.for.locale";
    private static final String LS_SEARCH_DISABLED_LOCALE = "ls.search.disabled.for.locale";
    private static final String LS_LIKED_DISABLED_LOCALE = "ls.liked.disabled.for.locale";

    private static final String LS_SECURE = "ls.secure";

    /**
     * Held so that initAutoUpdate() registers the receiver only once per process.
     */
    private static AutoUpdateReceiver autoUpdateReceiver;

    public static final String ACTION_CONFIG_LOADED = "ACTION_CONFIG_LOADED";
    public static final String ACTION_ADS_CONFIG_LOADED = "ACTION_ADS_CONFIG_LOADED";

    /**
     * Re-entry guard for update(). It is set with compareAndSet on entry and cleared in finally,
     * so at most one fetch runs at a time and a failed fetch cannot leave the flag stuck.
     */
    private static final AtomicBoolean updating = new AtomicBoolean(false);

    /**
     * Returns true only when a non-empty settings set was fetched and stored. Returns false when
     * another call is already running or both lookups come back empty. Fetch errors surface as
     * ForsharedSdkException after the guard is released.
     */
    public static boolean update() throws ForsharedSdkException {
        if(!updating.compareAndSet(false, true)) {
            return false;
        }

        try {
            String version = PackageUtils.getVersionNumber();

            // The first lookup uses the installed app's version number as its key. An empty answer
            // triggers the "default" lookup below.
            Sdk4Settings settings = Api.getInstance().settings().get(version);

            if(settings.isEmpty()) {
                Log.e(TAG, String.format("Not found settings for current version: %s. Loading default settings.", version));
                settings = Api.getInstance().settings().get("default");

                if(settings.isEmpty()) {
                    Log.e(TAG, "Loading settings fail");
                }
            }

            // Covers both the version-specific set and the "default" fallback. put() also checks
            // for emptiness itself.
            if(!settings.isEmpty()) {
                put(settings);
                return true;
            }
        } finally {
            // Runs on success, on the early return and on exception, so the next call is able to
            // start.
            updating.set(false);
        }

        return false;
    }

    /**
     * Returns false without any fetch unless one of three conditions holds. Otherwise it returns
     * the result of update() and saves it.
     */
    public static boolean checkForUpdate(boolean force) {
        final ApplicationPrefs_ appPrefs = PackageUtils.getAppPreferences();
        final Properties_ props = PackageUtils.getAppProperties();

        final String version = props.versionName().get();
        final long lastUpdated = props.lastUpdated().get();
        final long frequency = props.settingsUpdateFrequency().get();
        final boolean firstRequest = appPrefs.isRunAfterUpdate().get();

        // Proceeds when no version was ever stored, or when forced and the stored frequency has
        // elapsed (or lastUpdated is 0), or on the first run after an app update whose settings
        // load has not yet succeeded. Example: with a frequency of 14,400,000 ms (4 h) and a last
        // load 18,000,000 ms ago, 18,000,000 > 14,400,000, so a forced call fetches; after only 3
        // h it returns false.
        if(!StringUtils.isEmpty(version) && !(
                (force && (System.currentTimeMillis() - lastUpdated > frequency || lastUpdated == 0))
                        || (firstRequest && !appPrefs.isSetingsUpdate().get())
        )) {
            return false;
        }

        try {
            boolean settingsResult = PropertiesUtils.update();
            // The result is saved even when false, including when update() returned false because
            // another call was running. While isRunAfterUpdate stays true, later calls therefore
            // retry through the first-run branch.
            appPrefs.isSetingsUpdate().put(settingsResult);
            return settingsResult;
        } catch (ForsharedSdkException e) {
            GoogleAnalyticsUtils.getInstance().eventException(
                    "RestSettingsException",
                    String.format("Loading settings fail for [%s], current [%s]", PackageUtils.getVersionNumber(), version),
                    e.getMessage());
            Log.e(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * synchronized together with the null check ensures that repeated calls register only one
     * receiver.
     */
    public synchronized static void initAutoUpdate() {
        if (autoUpdateReceiver == null) {
            autoUpdateReceiver = new AutoUpdateReceiver();
            BroadcastManager.registerLocalReceiver(autoUpdateReceiver, "action_app_resume");
        }
    }

    /**
     * Each "action_app_resume" local broadcast queues a background check, so the network call does
     * not run on the thread that delivers the broadcast.
     */
    private static class AutoUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Executor.runInBackgroundAsync(() -> {
                // A missing or zero stored frequency disables automatic refresh. Otherwise
                // checkForUpdate(true) still applies its elapsed-time test.
                final long frequency = PackageUtils.getAppProperties().settingsUpdateFrequency().getOr(0L);
                if (frequency > 0) {
                    checkForUpdate(true);
                }
            });
        }
    }

    /**
     * Uses only the first ApplicationSetting in the response. Values are staged on a single editor
     * and committed by the one apply() call near the end.
     */
    private static void put(Sdk4Settings settings) {
        if (!settings.isEmpty()) {
            Properties_.PropertiesEditor_ editor = PackageUtils.getAppProperties().edit();

            Sdk4Settings.ApplicationSetting appSettings = settings.get(0);

            Log.d(TAG, String.format("Version: %s", appSettings.name));

            // checkForUpdate() later compares against this version name and timestamp. lastUpdated
            // is the local clock at the time of storing, not a server value.
            editor.versionName().put(appSettings.name);

            editor.lastUpdated().put(System.currentTimeMillis());


            Map<String, String> map = appSettings.properties;


            // Logs the values as received. The debug overrides are applied after this loop, so
            // they do not appear in the log.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // API keys are not written to the log
                String value = SOUND_CLOUD_KEYS.equals(entry.getKey()) ? "***" : entry.getValue();
                Log.d(TAG, entry.getKey() + "=" + value);
            }

            // The overrides are written into the response's own properties map before any value is
            // read, so in debug builds they replace the server's interstitial settings.
            if (PackageUtils.isDebugVersion()) {
                setDebugSettings(map);
            }


            // The newer key wins when it is present. With rate.enabled missing and ratingEnabled
            // "false", the inner call yields false, which becomes the outer default, so rating is
            // disabled. With both keys missing the result is true.
            editor.ratingEnabled().put(bool(map.get(RATING_ENABLED_V2), bool(map.get(RATING_ENABLED), true)));
            // The default first delay is TimeUnit.DAYS.toMillis(2) = 172,800,000 ms. The reminder
            // default is 14 days = 1,209,600,000 ms.
            editor.ratingFirstStartDelay().put(ConvertUtils.parseTimeDuration(map.get(RATING_START_DELAY), TimeUnit.DAYS.toMillis(2)));
            editor.ratingHideDelay().put(ConvertUtils.parseTimeDuration(map.get(RATING_REMIND_DELAY), TimeUnit.DAYS.toMillis(14)));
            editor.ratingSecondFrameEnabled().put(bool(map.get(RATING_SECOND_FRAME_ENABLED), true));
            editor.ratingDuration().put(ConvertUtils.parseTimeDuration(map.get(RATING_DURATION), HOUR_DURATION));

            // These calls use the overloads without a default, so a missing key stores false and
            // 0.
            editor.EnableSSL().put(bool(map.get(ENABLE_SSL)));
            editor.AttemptsNumber().put(toInt(map.get(ATTEMPTS_NUMBER)));


            // Plain string settings such as these are written on every load, whether or not the
            // key is present in the map.
            editor.updateFileVersion().put(map.get(UPDATE_VERSION));
            editor.updateFileUrl().put(map.get(UPDATE_URL));
            editor.updateForce().put(bool(map.get(UPDATE_FORCE)));

            editor.testModePlaces().put(map.get(TEST_MODE_PLACES));
            editor.testModeEnabled().put(bool(map.get(TEST_MODE_ENABLED), false));

            editor.bannersEnabled().put(bool(map.get(BANNERS_ENABLED), true));
            editor.interstitialsEnabled().put(bool(map.get(INTERSTITIALS_ENABLED)));

            // The default is 15 minutes, which is 900,000 ms.
            editor.interstitialMinFrequency().put(ConvertUtils.parseTimeDuration(map.get(INTERSTITIAL_MIN_FREQUENCY), TimeUnit.MINUTES.toMillis(15)));
            editor.interstitialSearchCount().put(toInt(map.get(INTERSTITIAL_SEARCH_COUNT), 20));
            editor.interstitialsDelay().put(toInt(map.get(INTERSTITIALS_DELAY)));

            editor.interstitialsFlows().put(map.get(INTERSTITIALS_FLOWS));

            String placement = map.get(INTERSTITIAL_PLACEMENTS);
            editor.interstitialPlacements().put(placement);
            editor.interstitialMopubPlacements().put(map.get(INTERSTITIAL_MOPUB_PLACEMENTS));
            editor.interstitialFacebookPlacements().put(map.get(INTERSTITIAL_FACEBOOK_PLACEMENTS));

            // The default is 6 × HOUR_DURATION = 21,600,000 ms.
            editor.interstitialsFrequency().put(ConvertUtils.parseTimeDuration(map.get(INTERSTITIALS_FREQUENCY), HOUR_DURATION*6));

            // Unlike most string keys, the ads server URL is written only when the key is present,
            // so an absent key keeps the URL stored earlier.
            if(map.containsKey(ADS_SERVER_URL)) {
                editor.adsServerUrl().put(map.get(ADS_SERVER_URL));
            }

            // Default banner position is 10 and default repeat is every 20. These apply when the
            // key is missing, empty or not an integer.
            editor.bannersSearchListPosition().put(toInt(map.get(BANNERS_SEARCH_LIST_POS), 10));
            editor.bannersSearchListFrequency().put(toInt(map.get(BANNERS_SEARCH_LIST_FREQ), 20));

            editor.bannersFlows().put(map.get(BANNERS_FLOW));

            String bannerPlacements = map.get(BANNERS_PLACEMENTS);
            editor.bannersPlacements().put(bannerPlacements);

            editor.bannerForceRefreshDelay().put(ConvertUtils.parseTimeDuration(map.get(BANNER_REFRESH_DELAY), 0L));

            editor.trackingId().put(map.get(GA_TRACKING_ID));
            editor.activeTrackingId().put(map.get(GA_ACTIVE_TRACKING_ID));
            editor.streamedFilesTrackingId().put(map.get(GA_STREAMED_FILES_TRACKING_ID));
            // Defaults to 100f when the value is missing or cannot be parsed.
            editor.sampleRate().put(toFloat(map.get(GA_SAMPLE_RATE), 100f));
            editor.isSendEvent().put(bool(map.get(GA_SEND_EVENT), true));
            editor.isSendException().put(bool(map.get(GA_SEND_EXCEPTION), true));
            editor.isSendScreen().put(bool(map.get(GA_SEND_SCREEN), true));
            editor.eventsFilter().put(map.get(GA_EVENTS_FILTER));
            editor.exceptionsFilter().put(map.get(GA_ERRORS_FILTER));
            editor.eventsSendOnePerDay().put(map.get(GA_EVENTS_SEND_ONE_PER_DAY));


            editor.audioSuggestionsEnabled().put(bool(map.get(AUDIO_SUGGESTIONS_ENABLED), true));

            editor.searchSuggestionsEnabled().put(bool(map.get(SEARCH_SUGGESTIONS_ENABLED), true));
            editor.searchCutRepetition().put(toInt(map.get(SEARCH_CUT_REPETITION)));

            editor.adsInterstitialProviders().put(map.get(INTESTITIAL_PROVIDERS));
            editor.adsBannerProviders().put(map.get(BANNERS_PROVIDERS));

            // A missing or empty value leaves the stored help centre URL as it was. The user agent
            // below follows the same rule.
            if (!StringUtils.isEmpty(map.get(HELP_CENTER_URL))) {
                editor.helpCenterURL().put(map.get(HELP_CENTER_URL));
            }

            editor.tipsEnabled().put(bool(map.get(TIPS_ENABLED), false));
            editor.tipsUsageFrequency().put(ConvertUtils.parseTimeDuration(map.get(TIPS_USAGE_FREQUENCY), DAY_DURATION));
            editor.tipsUsageDelay().put(ConvertUtils.parseTimeDuration(map.get(TIPS_USAGE_DELAY), DAY_DURATION));

            editor.referralEnabled().put(bool(map.get(REFERRAL_ENABLED), false));
            editor.referralPopupDelay().put(ConvertUtils.parseTimeDuration(map.get(REFERRAL_POPUP_DELAY), DAY_DURATION));
            // The default referral banner frequency is 14 days, which is 1,209,600,000 ms.
            editor.referralBannerFrequency().put(ConvertUtils.parseTimeDuration(map.get(REFERRAL_BUNNER_FREQUENCY), DAY_DURATION * 14));
            editor.keepAliveTimeout().put(ConvertUtils.parseTimeDuration(map.get(KEEP_ALIVE_TIMEOUT), 0L));
            // Both checkForUpdate() and AutoUpdateReceiver read this stored frequency. The default
            // is 4 × HOUR_DURATION = 14,400,000 ms.
            editor.settingsUpdateFrequency().put(ConvertUtils.parseTimeDuration(map.get(SETTINGS_UPDATE_FREQUENCY), HOUR_DURATION * 4));

            editor.notificationsSoundEnabled().put(bool(map.get(NOTIFICATIONS_SOUND_ENABLED), false));

            editor.discoveryFolderId().put(map.get(DISCOVERY_FOLDER_ID));

            editor.jsCountEnabled().put(bool(map.get(JS_COUNT_ENABLED), true));
            editor.jsCountFrequency().put(ConvertUtils.parseTimeDuration(map.get(JS_COUNT_FREQUENCY), DAY_DURATION));

            editor.jsCountBannerEnabled().put(bool(map.get(JS_COUNT_BANNER_ENABLED), false));
            editor.jsCountInterstitialEnabled().put(bool(map.get(JS_COUNT_INTERSTITIAL_ENABLED), false));
            editor.downloadPreviewEnabled().put(bool(map.get(DOWNLOAD_PREVIEW_ENABLED), false));

            editor.playoEnabled().put(bool(map.get(PLAYO_ENABLED), true));
            editor.playoClientId().put(map.get(PLAYO_CLIENT_ID));
            editor.playoDeviceType().put(map.get(PLAYO_DEVICE_TYPE));
            editor.playoVersionName().put(map.get(PLAYO_VERSION_NAME));

            // Strips every brace, wraps the rest in square brackets and stores the array's
            // normalised JSON text. For example, {"k1","k2"} becomes ["k1","k2"]. If parsing
            // fails, nothing is staged for this field, so the previously stored keys remain.
            String soundClouds = map.get(SOUND_CLOUD_KEYS);
            if(!StringUtils.isEmpty(soundClouds)) {
                try {
                    soundClouds = soundClouds.replaceAll("[{}]", "");

                    JSONArray array = new JSONArray("[" + soundClouds + "]");
                    editor.soundCloudKeys().put(array.toString());
                } catch (JSONException ignore) {}
            }

            // A language-specific key is preferred. With a German locale the lookup is
            // "search.fill.rate.de", and the plain search.fill.rate value applies only when that
            // key is absent.
            String fillRateKey = SEARCH_FILL_RATE + "." + PackageUtils.getAppContext().getResources().getConfiguration().locale.getLanguage().toLowerCase();
            if (map.containsKey(fillRateKey)) {
                editor.searchFillRate().put(map.get(fillRateKey));
            } else {
                editor.searchFillRate().put(map.get(SEARCH_FILL_RATE));
            }

            editor.searchArtistsEnabled().put(bool(map.get(GA_SEARCH_ARTISTS_ENABLED), true));
            editor.searchAlbumsEnabled().put(bool(map.get(GA_SEARCH_ALBUMS_ENABLED), true));
            editor.searchPlaylistsEnabled().put(bool(map.get(GA_SEARCH_PLAYLISTS_ENABLED), true));

            editor.handleExceptions().put(map.get(HANDLE_EXCEPTIONS));

            editor.cacheUserEnabled().put(map.get(LS_USER_ENABLED));
            editor.cacheSearchEnabled().put(map.get(LS_SEARCH_ENABLED));

            editor.cacheUserDisabledForLocales().put(map.get(LS_USER_DISABLED_LOCALE));
            editor.cacheSearchDisabledForLocales().put(map.get(LS_SEARCH_DISABLED_LOCALE));
            editor.cacheLikedDisabledForLocales().put(map.get(LS_LIKED_DISABLED_LOCALE));
            // Uses bool without a default, so a missing ls.secure stores false.
            editor.cacheSecureEnabled().put(bool(map.get(LS_SECURE)));

            // discovery
            editor.discoveryArtistsEnabled().put(bool(map.get(DISCOVERY_ARTIST_ENABLED), true));
            editor.discoveryAlbumsEnabled().put(bool(map.get(DISCOVERY_ALBUMS_ENABLED), true));

            editor.discoveryPlaylistProviders().put(map.get(DISCOVERY_PLAYLISTS_PROVIDERS));
            editor.discoveryGenresProviders().put(map.get(DISCOVERY_GENRES_PROVIDERS));

            if (!StringUtils.isEmpty(map.get(REQUEST_USER_AGENT_SC))) {
                editor.requestUserAgent().put(map.get(REQUEST_USER_AGENT_SC));
            }

            editor.backupRemindFrequency().put(ConvertUtils.parseTimeDuration(map.get(BACKUP_REMINDER_FREQUENCY), DAY_DURATION * 14));
            editor.searchSuggestionsProvider().put(map.get(SEARCH_SUGGESTION_PROVIDER));
            editor.searchSuggestionsUrl().put(map.get(SEARCH_SUGGESTION_URL));

            editor.discoveryArtistsCoversEnabled().put(bool(map.get(DISCOVERY_ARTISTS_COVERS_ENABLED), false));
            editor.discoveryAlbumsCoversEnabled().put(bool(map.get(DISCOVERY_ALBUMS_COVERS_ENABLED), false));
            editor.discoveryPlaylistsCoversEnabled().put(bool(map.get(DISCOVERY_PLAYLISTS_COVERS_ENABLED), true));

            editor.searchArtistsCoversEnabled().put(bool(map.get(SEARCH_ARTISTS_COVERS_ENABLED), false));
            editor.searchAlbumsCoversEnabled().put(bool(map.get(SEARCH_ALBUMS_COVERS_ENABLED), false));
            editor.searchPlaylistsCoversEnabled().put(bool(map.get(SEARCH_PLAYLISTS_COVERS_ENABLED), true));
            
            editor.appseeEnabled().put(bool(map.get(APPSEE_ENABLED), true));
            // Defaults to 1f when the value is missing or cannot be parsed.
            editor.appseePercent().put(toFloat(map.get(APPSEE_PERCENT), 1f));

            editor.likedEnabled().put(bool(map.get(LIKED_ENABLED), true));

            // Commits every staged value. The analytics reinitialisation, the broadcast and the
            // event below run only after this point.
            editor.apply();

            GoogleAnalyticsUtils.getInstance().initialize();
            ExceptionWrapper.setAnalytics(GoogleAnalyticsUtils.getInstance());

            // Every successful put notifies both receivers of ACTION_CONFIG_LOADED and subscribers
            // to OnAppSettingsChanged.
            BroadcastManager.sendLocalBroadcast(ACTION_CONFIG_LOADED);
            EventsController.sendEvent(new OnAppSettingsChanged());
        }
    }

    /**
     * Changes the given map in place, forcing interstitials on with fixed provider, flow and
     * placement values. It is called only when PackageUtils reports a debug version.
     */
    private static void setDebugSettings(Map<String, String> map) {
        {
            map.put(INTERSTITIALS_ENABLED, "true");
            map.put(INTESTITIAL_PROVIDERS, "{facebook=100}");
            map.put(INTERSTITIALS_FLOWS, "{page=true;resume=true}");
            map.put(INTERSTITIAL_FACEBOOK_PLACEMENTS, "{page=FACEBOOK_PLACEMENT_ID;resume=FACEBOOK_PLACEMENT_ID}");
        }
    }

    /**
     * Missing or empty text gives false.
     */
    private static boolean bool(String str) {
        return bool(str, false);
    }

    /**
     * Empty or null text returns defaultValue. Any other text is trimmed and parsed, and only
     * "true" in any letter case gives true. So " TRUE " yields true, but "yes" or "1" yields false
     * even when defaultValue is true.
     */
    private static boolean bool(String str, boolean defaultValue) {
        try {
            if (!StringUtils.isEmpty(str)) {
                return Boolean.parseBoolean(str.trim());
            }
        } catch (NumberFormatException ne) {
            Log.e(TAG, "Wrong int value: " + str);
        }

        return defaultValue;
    }

    private static int toInt(String str) {
        return toInt(str, 0);
    }

    /**
     * Trims before parsing, so " 20 " gives 20. Null, empty or non-numeric text such as "20x"
     * returns defaultValue; non-numeric text is logged first.
     */
    private static int toInt(String str, int defaultValue) {
        try {
            if (!StringUtils.isEmpty(str)) {
                return Integer.parseInt(str.trim());
            }
        } catch (NumberFormatException ne) {
            Log.e(TAG, "Wrong int value: " + str);
        }

        return defaultValue;
    }

    /**
     * Follows the same rule as toInt: " 2.5 " gives 2.5f, while "abc" is logged and returns
     * defaultValue.
     */
    private static float toFloat(String str, float defaultValue) {
        try {
            if (!StringUtils.isEmpty(str)) {
                return Float.parseFloat(str.trim());
            }
        } catch (NumberFormatException ne) {
            Log.e(TAG, "Wrong float value: " + str);
        }

        return defaultValue;
    }

    private static long toLong(String str) {
        return toLong(str, 0L);
    }

    /**
     * Applies the same trim-then-parse rule to long values, returning defaultValue for empty or
     * malformed input.
     */
    private static long toLong(String str, long defaultValue) {
        try {
            if (!StringUtils.isEmpty(str)) {
                return Long.parseLong(str.trim());
            }
        } catch (NumberFormatException ne) {
            Log.e(TAG, "Wrong long value: " + str);
        }

        return defaultValue;
    }
}
