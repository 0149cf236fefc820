/*
 * Declares the global settings as read-only typed accessors with no setters, so anything that
 * changes these values has to do so through whatever class implements them.
 */
package com.zalnelia.prefs;

/**
 * Global properties.
 */
public interface Properties {

    /**
     * Flags are booleans, while related details such as places, placements, flows, providers and
     * locale lists are single strings, so any list inside one has to be parsed by the caller.
     */
    boolean testModeEnabled();

    String testModePlaces();

    /**
     * Timestamps, frequencies, delays and durations in this interface are longs, but
     * interstitialsDelay is an int, so the two kinds of delay cannot be swapped without a
     * conversion.
     */
    long lastUpdated();

    long settingsUpdateFrequency();

    boolean bannersEnabled();

    String bannersPlacements();

    String bannersFlows();

    boolean interstitialsEnabled();

    String interstitialsFlows();

    String interstitialPlacements();

    String interstitialFacebookPlacements();

    String interstitialMopubPlacements();

    boolean notificationsSoundEnabled();

    boolean isSendEvent();

    boolean isSendException();

    boolean isSendScreen();

    String trackingId();

    String streamedFilesTrackingId();

    String requestUserAgent();

    /**
     * EnableSSL and AttemptsNumber begin with capital letters, unlike the other accessors, and
     * they have to keep that spelling wherever code matches them by name.
     */
    boolean EnableSSL();

    int AttemptsNumber();

    int bannersSearchListPosition();

    int bannersSearchListFrequency();

    String searchFillRate();

    String adsInterstitialProviders();

    String adsBannerProviders();

    int interstitialSearchCount();

    long interstitialsFrequency();

    int searchCutRepetition();

    String adsServerUrl();

    boolean cacheSecureEnabled();

    String discoveryFolderId();

    String discoveryLocaleFolderId();

    String discoveryPlaylistProviders();

    String discoveryGenresProviders();

    boolean discoveryArtistsEnabled();

    boolean discoveryArtistsCoversEnabled();

    boolean discoveryAlbumsEnabled();

    boolean discoveryAlbumsCoversEnabled();

    boolean discoveryRadioEnabled();

    boolean discoveryPlaylistsCoversEnabled();

    /**
     * appseePercent and sampleRate are the only float values in this interface.
     */
    float appseePercent();

    boolean appseeEnabled();

    float sampleRate();

    String cacheSearchDisabledForLocales();

    String cacheLikedDisabledForLocales();

    String cacheUserDisabledForLocales();

    String cacheSearchEnabled();

    String cacheUserEnabled();

    long keepAliveTimeout();

    boolean playoEnabled();

    String playoDeviceType();

    String playoVersionName();

    String playoClientId();

    long bannerForceRefreshDelay();

    String versionName();

    boolean updateForce();

    String updateFileVersion();

    String updateFileUrl();

    boolean playerShown();

    boolean playerExpanded();

    boolean isRingtoneEnabled();

    String ringtoneCountry();

    String ringtoneSearchRequest();

    boolean tutorialIsWaiting();

    String tutorialSourceId();

    boolean waitFileForTutorial();

    String exceptionsFilter();

    String handleExceptions();

    boolean ratingEnabled();

    long ratingDuration();

    long ratingFirstStartDelay();

    long ratingHideDelay();

    boolean ratingSecondFrameEnabled();

    String eventsFilter();

    String eventsSendOnePerDay();

    boolean jsCountBannerEnabled();

    boolean jsCountEnabled();

    boolean jsCountInterstitialEnabled();

    long jsCountFrequency();

    boolean searchArtistsEnabled();

    boolean searchPlaylistsEnabled();

    boolean searchAlbumsEnabled();

    boolean searchArtistsCoversEnabled();

    boolean searchPlaylistsCoversEnabled();

    boolean searchAlbumsCoversEnabled();

    boolean downloadPreviewEnabled();

    boolean tipsEnabled();

    boolean alertFirstFileWasShown();

    String activeTrackingId();

    boolean likedEnabled();

    long tipsUsageFrequency();

    long tipsUsageDelay();

    boolean audioSuggestionsEnabled();

    boolean searchSuggestionsEnabled();

    String searchSuggestionsProvider();

    String searchSuggestionsUrl();

    String helpCenterURL();

    long interstitialMinFrequency();

    boolean referralEnabled();

    long referralPopupDelay();

    long referralBannerFrequency();

    long totalUploadingSize();

    long totalDownloadingSize();

    long totalAddingToFavouitesSize();

    long backupRemindFrequency();

    int interstitialsDelay();

    /**
     * The accessors fix only the names and types; default values and the storage behind them come
     * from the implementing class.
     */
    String soundCloudKeys();
}
