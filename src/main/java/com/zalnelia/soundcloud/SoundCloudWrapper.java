/*
 * Wraps one SoundCloud API client in a process-wide singleton and rotates it across a pool of
 * client ids. Construction builds the client with an interceptor that stamps each request with the
 * app's User-Agent, loads the pool, and registers a config-load callback that reloads it. Callers
 * report the current id's state through updateKey. updateKey switches the client to a random
 * ACTIVE id or, when none is left, reactivates INACTIVE ids and asks for a background settings
 * refresh. A failed id reads as ACTIVE again once getState sees that a day has passed since the
 * failure.
 */
package com.zalnelia.soundcloud;

import android.net.Uri;

import com.zalnelia.executor.Executor;
import com.zalnelia.forshared.utils.PropertiesUtils;
import com.zalnelia.utils.ConfigLoadReceiver;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.vpaliy.soundcloud.SoundCloud;
import com.vpaliy.soundcloud.model.TrackEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import okhttp3.Request;

public class SoundCloudWrapper {
	public static final String HOST_NAME = "api.soundcloud.com";
	private static final String soundCloudConsumerKey = "YOUR_SOUNDCLOUD_CLIENT_ID";
	/**
	 * Equals 1,800,000 ms; updateProps stores it as the settings update frequency before forcing a
	 * settings check.
	 */
	private static final long RELOAD_SETTINGS_TIMEOUT = 1800 * 1000; // 30 min

	private static final SoundCloudWrapper sInstance = new SoundCloudWrapper();
	private static String userAgent = null;

	private KeyInfo keyInfo = new KeyInfo(soundCloudConsumerKey);
	/**
	 * Ids are only ever added, never removed, so an id's recorded state and fail time survive
	 * every reload of the configured list.
	 */
	private final Hashtable<String, KeyInfo> keys = new Hashtable<>();
	private SoundCloud mSoundCloud;
	private SoundCloud.Builder mApiBuilder;
	private String apiUrl = "https://" + HOST_NAME;

	public static SoundCloudWrapper getInstance() {
		return sInstance;
	}

	private SoundCloudWrapper() {
		init();
	}

	private void init() {
		mApiBuilder = new SoundCloud.Builder(PackageUtils.getAppContext(), soundCloudConsumerKey)
				.setInterceptor(chain -> {
					Request request = chain.request().newBuilder().header("User-Agent", getSoundCloudUserAgent()).build();
					return chain.proceed(request);
				});
		mSoundCloud = mApiBuilder.build();
		// Reloads the id pool and reruns the selection whenever a config load is received, so
		// newly configured ids join the rotation.
		ConfigLoadReceiver.createInstance((context, intent) -> updateClient());
		updateClient();
	}

	/**
	 * User-agent used when making all requests to the API
	 */
	public static String getSoundCloudUserAgent() {
		// Built lazily and cached in a static field; [OSVER] in the configured template is
		// replaced by the Android release string.
		if (StringUtils.isEmpty(userAgent)) {
			userAgent = PackageUtils.getAppProperties().requestUserAgent().get().replace("[OSVER]", android.os.Build.VERSION.RELEASE);
		}
		return userAgent;
	}

	private void updateClient() {
		updateKeys();
	}

	protected void updateKeys() {
		getSoundCloudKeys();
		updateKey(KeyInfoState.NO_CHANGES);
	}

	public List<TrackEntity> findTrack(String query, String genres, int offset, int limit) {
		TrackEntity.Filter filter = TrackEntity.Filter.start();
		if (!StringUtils.isEmpty(query)) {
			filter.byName(query);
		}
		if (!StringUtils.isEmpty(genres)) {
			filter.byGenres(genres);
		}
		filter.offset(offset).limit(limit);
		// blockingGet holds the calling thread until the search completes or fails.
		return mSoundCloud.getSoundCloudService().searchTracks(filter.createOptions()).blockingGet();
	}

    public boolean updateKey(KeyInfoState state) {
        if (state != KeyInfoState.NO_CHANGES) keyInfo.setState(state);
        Collection<KeyInfo> keysCollection = keys.values();
        List<KeyInfo> keysList = new ArrayList<>(keysCollection);
        if (keysList.size() > 1) {
            // Shuffling before taking the first ACTIVE id spreads requests over all working ids;
            // the getState call below also turns ids whose failure is older than a day back to
            // ACTIVE.
            Collections.shuffle(keysList); // balance load for all client ids
        }
		for (KeyInfo keyInfo : keysList) {
			if (keyInfo.getState().inWork()) {
                this.keyInfo = keyInfo;
                mApiBuilder.setApiKey(this.keyInfo.key);
                mSoundCloud = mApiBuilder.build();
				return true;
			}
		}

		// Reached only when no id is ACTIVE. INACTIVE ids become usable again, but the client is
		// not rebuilt here and the method still returns false, so those ids are picked on the next
		// call.
		int countInactiveKeys = 0;
		for (KeyInfo keyInfo : keysList) {
			if (keyInfo.getState() == KeyInfoState.INACTIVE) {
				keyInfo.setState(KeyInfoState.ACTIVE);
				countInactiveKeys++;
			}
		}

        // Also true for an empty pool, since isAllKeysExpired returns true for a list with no
        // entries.
        if (countInactiveKeys > 0 || isAllKeysExpired(keysList)) {
            updateProps();
        }
        return false;
    }

    private static boolean isAllKeysExpired(List<KeyInfo> keysList) {
        for (KeyInfo keyInfo : keysList) {
            if (keyInfo.getState() != KeyInfoState.EXPIRED) return false;
        }
        return true;
    }

	/**
	 * Points search and stream requests at another server than HOST_NAME (e.g. a local stand-in).
	 */
	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
		mSoundCloud = mApiBuilder.setBaseUrl(apiUrl).build();
	}

    public Uri getStreamUrl(String trackId) {
		return Uri.parse(apiUrl).buildUpon()
				.appendEncodedPath("tracks")
				.appendEncodedPath(trackId)
				.appendEncodedPath("stream").appendQueryParameter("client_id", keyInfo.key).build();
	}

	public String resolveTrackIdByUri(Uri uri) throws IOException {
		return "";
	}

	public void getSoundCloudKeys() {
		// The default id is always put in the pool, so the rotation has an entry even when the
		// configured list is empty.
		if (!keys.containsKey(soundCloudConsumerKey)) {
			keys.put(soundCloudConsumerKey, new KeyInfo(soundCloudConsumerKey));
		}
        String json = PackageUtils.getAppProperties().soundCloudKeys().get();
		String[] keyIds = ConvertUtils.getGson().fromJson(json, String[].class);
		for (String keyId : keyIds) {
			if (!StringUtils.isEmpty(keyId) && !keys.containsKey(keyId)) {
				keys.put(keyId, new KeyInfo(keyId));
			}
		}
	}

	protected void updateProps() {
		Executor.runInBackgroundAsync(() -> {
            PackageUtils.getAppProperties().settingsUpdateFrequency().put(RELOAD_SETTINGS_TIMEOUT);
            PropertiesUtils.checkForUpdate(true);
        });
	}

	private static class KeyInfo {
		private static final long EXPIRED_RESET_KEY_TIMEOUT = 24 * 60 * 60 * 1000; // 1 day

		final String key;
		KeyInfoState state = KeyInfoState.ACTIVE;
		long failTime = 0;

		KeyInfo(String id) {
			this.key = id;
		}

		public void setState(KeyInfoState state) {
			// Changing to ACTIVE clears failTime, and any other new state stamps the current time;
			// setting the same state again keeps the original stamp.
			if (this.state != state) {
				this.state = state;
				if (state == KeyInfoState.ACTIVE)
					failTime = 0;
				else
					failTime = System.currentTimeMillis();
			}
		}

		public KeyInfoState getState() {
			if (!this.state.inWork()) {
				// 24*60*60*1000 = 86,400,000 ms; an id marked EXPIRED at time t reads as ACTIVE on
				// the first getState call after t + 86,400,000.
				if (System.currentTimeMillis() - failTime > EXPIRED_RESET_KEY_TIMEOUT) {
					setState(KeyInfoState.ACTIVE);
				}
			}
			return this.state;
		}
	}

	public enum KeyInfoState {
		NO_CHANGES,
		ACTIVE,
        INACTIVE,
        EXPIRED;

		public boolean inWork() {
			return this == KeyInfoState.ACTIVE;
		}
	}
}
