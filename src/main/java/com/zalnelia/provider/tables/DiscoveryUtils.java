/*
 * Resolves discovery folders and URIs to discovery category codes and names, reads which discovery
 * providers the app settings enable, and holds a fixed lookup from Playo ids to Deezer ids. The
 * folder-id form of getDiscoveryCategoryType climbs parent folders through FolderProcessor until
 * it reaches a top-level discovery type. The Uri form goes through getDiscoveryCategory, which
 * reads the second path segment. The id map is built on first use and after that is only read.
 */
package com.zalnelia.provider.tables;

import android.net.Uri;

import com.zalnelia.client.CloudFolder;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.provider.CloudUriMatcher;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.CommonUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.util.HashMap;
import java.util.List;

import org.androidannotations.api.sharedpreferences.StringPrefField;

public class DiscoveryUtils {

	/**
	 * toString gives the display value. Lowercased, it matches the tokens parsed from the provider
	 * settings.
	 */
	public enum DiscoveryProvider {
		PLAYO("Playo"),
		DEEZER("Deezer");

		private String value;
		DiscoveryProvider(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Filled by getPlayoDzMap on first use; null before that.
	 */
	private static HashMap<String, String> mPlayoDzIds;

	private static final String DISCOVERY_PROVIDER_DELIM = ";";
	private static final String DISCOVERY_PROVIDER_PLAYO = "Playo";
	private static final String DISCOVERY_PROVIDER_DEEZER = "Deezer";

	/**
	 * Top-level discovery types return themselves. Nested types load the folder and repeat the
	 * lookup on its parent id. For example, a cloud playlist inside a category whose parent is the
	 * genres root returns FOLDER_TYPE_DISCOVERY_GENRES. Any other type gives -1.
	 */
	public static int getDiscoveryCategoryType(String parentId) {
		int type = CloudFolder.getFolderType(parentId);
		switch (type) {
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS:
			case CloudFolder.FOLDER_TYPE_DISCOVERY_GENRES:
			case CloudFolder.FOLDER_TYPE_DISCOVERY_MOODS:
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_HITS:
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ARTISTS:
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ALBUMS:
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_RADIO:
				return type;

			// nested discovery folders take the category of their parent
			case CloudFolder.FOLDER_TYPE_CLOUD_CATEGORY:
			case CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST:
			case CloudFolder.FOLDER_TYPE_DEEZER_ALBUMS:
			case CloudFolder.FOLDER_TYPE_DEEZER_ARTISTS:
				CloudFolder folder = FolderProcessor.getCloudFolder(parentId, false);
				// If the folder cannot be loaded, control leaves the switch and the result is -1.
				if (folder != null) {
					return getDiscoveryCategoryType(folder.getParentId());
				}
		}
		return -1;
	}

	/**
	 * Only URIs that CloudUriMatcher maps to a playlist route are accepted. Segment 1 must be one
	 * of the five category names, so playlists/genres/contents gives "genres". Anything else
	 * throws IllegalArgumentException rather than returning null.
	 */
	public static String getDiscoveryCategory(Uri uri){
		int pathMatcher = CloudUriMatcher.getInstance().match(uri);

		List<String> paths = uri.getPathSegments();
		if ((pathMatcher == CloudUriMatcher.PLAY_LIST_ID)
				|| (pathMatcher == CloudUriMatcher.PLAY_LIST_TRACKS)
				|| (pathMatcher == CloudUriMatcher.PLAY_LIST_SUBPLAY_LISTS)
				|| (pathMatcher == CloudUriMatcher.PLAY_LIST_SUBPLAY_LIST_ID)
				|| (pathMatcher == CloudUriMatcher.PLAY_LIST_CONTENTS)
				|| (pathMatcher == CloudUriMatcher.PLAY_LIST_TRACK_SOURCE_ID)) {
			final String category = paths.get(1);
			switch (category) {
				case "genres":
				case "top_hits":
				case "moods":
				case "radio":
				case "trendings":
					return category;

			}
		}
		throw new IllegalArgumentException("Is not discovery URI: " + uri.toString());
	}

	/**
	 * "trendings" maps to TOP_PLAYLISTS and "radio" to TOP_RADIO. An exception from
	 * getDiscoveryCategory for an unknown URI reaches the caller.
	 */
	public static int getDiscoveryCategoryType(Uri uri) {
		String category = getDiscoveryCategory(uri);
		if (!StringUtils.isEmpty(category)) {
			switch (category) {
				case "genres":
					return CloudFolder.FOLDER_TYPE_DISCOVERY_GENRES;
				case "top_hits":
					return CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_HITS;
				case "moods":
					return CloudFolder.FOLDER_TYPE_DISCOVERY_MOODS;
				case "radio":
					return CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_RADIO;
				case "trendings":
					return CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS;
			}
		}
		return -1;
	}

	/**
	 * The reverse mapping. It also covers top_artists and top_albums, which the Uri form does not
	 * produce. Any other value, including -1, throws IllegalArgumentException.
	 */
	public static String getDiscoveryCategoryTypeName(int discoveryType) {
		switch (discoveryType) {
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS:
				return "trendings";
			case CloudFolder.FOLDER_TYPE_DISCOVERY_GENRES:
				return "genres";
			case CloudFolder.FOLDER_TYPE_DISCOVERY_MOODS:
				return "moods";
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_HITS:
				return "top_hits";
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ARTISTS:
				return "top_artists";
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ALBUMS:
				return "top_albums";
			case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_RADIO:
				return "radio";
			default:
				throw new IllegalArgumentException("Wrong discovery folder type: " + String.valueOf(discoveryType));
		}
	}

	/**
	 * The setting has its outer braces removed, commas turned into ';', and is lowercased. An
	 * empty setting counts as both providers enabled. For example, "Playo,Deezer" becomes
	 * "playo;deezer" and enables both, while "Deezer" enables only DEEZER. Each token must match
	 * the provider name exactly.
	 */
	private static boolean internalDiscoveryProviderEnabled(StringPrefField setting, DiscoveryProvider prov) {
		String value = CommonUtils.removeEndsBraces(setting.getOr("")).replace(",", DISCOVERY_PROVIDER_DELIM).toLowerCase();

		if (StringUtils.isEmpty(value)) {
			value = DISCOVERY_PROVIDER_PLAYO.toLowerCase() + ";" + DISCOVERY_PROVIDER_DEEZER.toLowerCase();
		}

		switch (prov) {
			case PLAYO:
				return ArrayUtils.contains(value
						.split(DISCOVERY_PROVIDER_DELIM), DISCOVERY_PROVIDER_PLAYO.toLowerCase());
			case DEEZER:
				return ArrayUtils.contains(value
						.split(DISCOVERY_PROVIDER_DELIM), DISCOVERY_PROVIDER_DEEZER.toLowerCase());
			default:
				return false;
		}
	}

	/**
	 * Playlist and genre discovery read separate settings, so a provider can be on for one and off
	 * for the other.
	 */
	public static boolean isDiscoveryPlaylistProviderEnabled(DiscoveryProvider prov) {
		return internalDiscoveryProviderEnabled(PackageUtils.getAppProperties().discoveryPlaylistProviders(), prov);
	}

	public static boolean isDiscoveryGenreProviderEnabled(DiscoveryProvider prov) {
		return internalDiscoveryProviderEnabled(PackageUtils.getAppProperties().discoveryGenresProviders(), prov);
	}

	// Playo ids mapped to Deezer ids
	private static HashMap<String, String> getPlayoDzMap() {
		// Built once under the class lock; later calls skip the lock and return the same map.
		if (mPlayoDzIds == null) {
			synchronized (DiscoveryUtils.class) {
				if (mPlayoDzIds == null) {
					mPlayoDzIds = new HashMap<>(16);

					mPlayoDzIds.put("30b5acbe-9c54-4c9f-b4b5-5b02814554ef", "85");

					mPlayoDzIds.put("7a81a3d4-8ad5-4276-9f5f-ba605d85afec", "153");

					mPlayoDzIds.put("0447af2f-ea6c-428a-9383-509df24b0202", "98");

					mPlayoDzIds.put("3a01128f-2421-4c4f-8bd3-39e944015983", "113");

					mPlayoDzIds.put("f6b8487d-dfb8-4d9b-9279-113d5e4b8efc", "106");

					mPlayoDzIds.put("8a031439-49d2-44d7-99d0-0acebc38e43d", "464");

					mPlayoDzIds.put("d7286b52-5a3f-43fc-a2dc-af4ab6cc76f5", "116");

					mPlayoDzIds.put("45fbc37f-a6c2-43a2-817a-db630d6e7c56", "129");

					mPlayoDzIds.put("44eeca7c-c5c3-4376-a622-f4db66d03aac", "197");

					mPlayoDzIds.put("d7225e9d-8465-4655-923b-2150771f04f3", "132");

					mPlayoDzIds.put("6b13fa9e-f94e-4a24-940e-83dd738d7f7c", "165");

					mPlayoDzIds.put("1b2837ef-4fd8-4ef3-888d-c60e1bdd4855", "144");

					mPlayoDzIds.put("837878e6-7037-48f7-82a8-9ba053be3020", "169");
				}
			}
		}
		return mPlayoDzIds;
	}

	/**
	 * A linear scan over the entries that returns the first key whose Deezer id equals the
	 * argument, or null if none matches.
	 */
	public static String getPlayoIdByDeezerId(String deezerId) {
		for(String key : getPlayoDzMap().keySet()) {
			if (StringUtils.equals(getPlayoDzMap().get(key), deezerId)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Checks only the mapped Deezer ids, not the Playo keys.
	 */
	public static boolean isDeezerIdWithPlayoExists(String deezerId) {
		return getPlayoDzMap().values().contains(deezerId);
	}

}
