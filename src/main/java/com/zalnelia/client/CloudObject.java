/*
 * A base model for cloud items: a serializable source id plus an int state and a string extra. Its
 * static helpers build and recognise source ids by kind. A random UUID marks a virtual id, and
 * fixed string prefixes mark cloud songs, playlists, categories, SoundCloud, feed entries, Deezer
 * items and three other track kinds. The create methods prepend a prefix, the is methods test
 * startsWith, and the get methods strip the prefix after checking it, throwing
 * IllegalArgumentException otherwise.
 */
package com.zalnelia.client;

import androidx.annotation.NonNull;

import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.StringUtils;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base class for a cloud data model object.
 *
 */
public class CloudObject implements ICloudData, ICloudObject, Serializable {

	public static final String ACCESS_PUBLIC = "public";
	public static final String ACCESS_PRIVATE = "private";
	public static final String ACCESS_NONE = "none";

	public static final String STATUS_NORMAL = "normal";
	public static final String STATUS_TRASHED = "trashed";
	public static final String STATUS_TEMPORARY = "temporary";

	public static final String PERMISSION_READ = "read";
	public static final String PERMISSION_WRITE = "write";
	public static final String PERMISSION_OWNER = "owner";

    public static final String VIRUS_CLEAN = "clean";
    public static final String VIRUS_INFECTED = "infected";
    public static final String VIRUS_NOT_PROTECTED = "protected";
    // We don't know if file is clean or not
    public static final String VIRUS_NOT_CHECKED = "not checked";

    /**
     * The prefixes are tested with startsWith, so none may begin with another. DZTR_ and DZTRD_
     * differ at the fifth character, so "DZTRD_1" is not taken for a track.
     */
    private static final String SOUNDCLOUD_PREFIX = "SC_";
	private static final String CLOUD_SONG_PREFIX = "SONG_";
	private static final String CLOUD_PLAYLIST_PREFIX = "PL_";
	private static final String CLOUD_CATEGORY_PREFIX = "CTG_";
	private static final String FEED_ENTRY_PREFIX = "FE_";
	private static final String DEEZER_TRACK_PREFIX = "DZTR_";
	public static final String DEEZER_ALBUM_PREFIX = "DZAL_";
	public static final String DEEZER_ARTIST_PREFIX = "DZAR_";
    public static final String DEEZER_PLAYLIST_PREFIX = "DZPL_";
    private static final String DEEZER_TOP_RADIO_PREFIX = "DZTRD_";
    private static final String DEEZER_RADIO_PREFIX = "DZRD_";

	private static final String GO_MUSIC_TRACK_PREFIX = "GOMT_";
	private static final String FANSK_POP_TRACK_PREFIX = "FPOPT_";
	private static final String MAXICO_ROCK_TRACK_PREFIX = "MROCKT_";

	/**
	 * Computed once at class load from a freshly generated UUID string, whose standard textual
	 * form is 36 characters.
	 */
	private static final int fakeUUIDLength = createVirtualSourceId().length();

	private String sourceId = null;
	/**
	 * These fields are transient, so after deserialization mState is 0 and mStateExtra is null,
	 * whatever they held before.
	 */
	private transient int mState = 0;
	private transient String mStateExtra = null;

	public CloudObject() {
	}

	/**
	 * Goes through the setters, so a subclass that overrides them sees these calls during
	 * construction.
	 */
	public CloudObject(String sourceId, int state, String stateExtra) {
		this();
		setSourceId(sourceId);
		setState(state);
		setStateExtra(stateExtra);
	}

	@Override
	public String getSourceId() {
		return sourceId;
	}

	/**
	 * No check is made, so a null or unprefixed id is stored as is.
	 */
	public void setSourceId(String value) {
		sourceId = value;
	}

	/**
	 * Zero unless set; no range is enforced.
	 */
	public int getState() {
		return mState;
	}

	public void setState(int value) {
		mState = value;
	}

	public String getStateExtra() {
		return mStateExtra;
	}

	public void setStateExtra(String value) {
		mStateExtra = value;
	}


	/**
	 * Each call gives a new random UUID string.
	 */
	public static String createVirtualSourceId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Only the length is checked, so any 36-character string counts as virtual, not just one made
	 * by createVirtualSourceId. Empty input is rejected by the StringUtils.isEmpty guard before
	 * the length is read.
	 */
	public static boolean isVirtualSourceId(String sourceId) {
		return !StringUtils.isEmpty(sourceId) && sourceId.length() == fakeUUIDLength;
	}


	/**
	 * A null id throws NullPointerException from startsWith.
	 */
	public static boolean isCloudSongSourceId(@NonNull String sourceId) {
		return sourceId.startsWith(CLOUD_SONG_PREFIX);
	}

	/**
	 * Plain concatenation: "42" gives "SONG_42", and a null id gives "SONG_null".
	 */
	public static String createCloudSongSourceId(String cloudSongId) {
		return CLOUD_SONG_PREFIX + cloudSongId;
	}

	/**
	 * The inverse of createCloudSongSourceId: "SONG_42" gives "42", while "PL_7" throws
	 * IllegalArgumentException.
	 */
	public static String getCloudSongId(@NonNull String sourceId) {
		if (!isCloudSongSourceId(sourceId)) {
			throw new IllegalArgumentException("Invalid sourceId");
		}
		return sourceId.substring(CLOUD_SONG_PREFIX.length());
	}


	public static boolean isCloudPlaylistSourceId(@NonNull String sourceId) {
		return sourceId.startsWith(CLOUD_PLAYLIST_PREFIX);
	}

	public static String createCloudPlaylistSourceId(String cloudPlaylistId) {
		return CLOUD_PLAYLIST_PREFIX + cloudPlaylistId;
	}

	public static String getCloudPlaylistId(@NonNull String sourceId) {
		if (!isCloudPlaylistSourceId(sourceId)) {
			throw new IllegalArgumentException("Invalid sourceId");
		}
		return sourceId.substring(CLOUD_PLAYLIST_PREFIX.length());
	}


	public static boolean isCloudCategorySourceId(@NonNull String sourceId) {
		return sourceId.startsWith(CLOUD_CATEGORY_PREFIX);
	}

	public static String createCloudCategorySourceId(String cloudCategoryId) {
		return CLOUD_CATEGORY_PREFIX + cloudCategoryId;
	}

	public static String getCloudCategoryId(@NonNull String sourceId) {
		if (!isCloudCategorySourceId(sourceId)) {
			throw new IllegalArgumentException("Invalid sourceId");
		}
		return sourceId.substring(CLOUD_CATEGORY_PREFIX.length());
	}


	public static boolean isSoundCloudSourceId(@NonNull String sourceId) {
		return sourceId.startsWith(SOUNDCLOUD_PREFIX);
	}

	public static String createSoundCloudSourceId(String sourceId) {
		return SOUNDCLOUD_PREFIX + sourceId;
	}

	/**
	 * Checks startsWith directly rather than through isSoundCloudSourceId, with the same result.
	 */
	public static String getSoundCloudId(@NonNull String sourceId) {
		if (!sourceId.startsWith(SOUNDCLOUD_PREFIX)) {
			throw new IllegalArgumentException("Invalid sourceId");
		}
		return sourceId.substring(SOUNDCLOUD_PREFIX.length());
	}



	public static boolean isTeltaVikProvider(String sourceId) {
		return isTeltaVikSourceId(sourceId) || isFanskPopSourceId(sourceId) || isMaxicoRockSourceId(sourceId);
	}

	public static boolean isTeltaVikSourceId(String sourceId) {
		return sourceId.startsWith(GO_MUSIC_TRACK_PREFIX);
	}

	/**
	 * Uses the GOMT_ prefix, so "7" gives "GOMT_7".
	 */
	public static String createTeltaVikSourceId(String sourceId) {
		return GO_MUSIC_TRACK_PREFIX + sourceId;
	}

	public static boolean isFanskPopSourceId(String sourceId) {
		return sourceId.startsWith(FANSK_POP_TRACK_PREFIX);
	}

	public static String createFanskPopSourceId(String sourceId) {
		return FANSK_POP_TRACK_PREFIX + sourceId;
	}

	public static boolean isMaxicoRockSourceId(String sourceId) {
		return sourceId.startsWith(MAXICO_ROCK_TRACK_PREFIX);
	}

	public static String createMaxicoRockSourceId(String sourceId) {
		return MAXICO_ROCK_TRACK_PREFIX + sourceId;
	}


	public static boolean isFeedEntrySourceId(@NonNull String sourceId) {
		return sourceId.startsWith(FEED_ENTRY_PREFIX);
	}

	public static String createFeedEntrySourceId(String sourceId) {
		return FEED_ENTRY_PREFIX + sourceId;
	}

	/**
	 * Strips FE_, so "FE_abc" gives "abc"; an id without the prefix throws
	 * IllegalArgumentException.
	 */
	public static String getFeedEntryId(@NonNull String sourceId) {
		if (!sourceId.startsWith(FEED_ENTRY_PREFIX)) {
			throw new IllegalArgumentException("Invalid sourceId");
		}
		return sourceId.substring(FEED_ENTRY_PREFIX.length());
	}


	public static boolean isDeezerAlbumsSourceId(@NonNull String sourceId) {
		return sourceId.startsWith(DEEZER_ALBUM_PREFIX);
	}

	public static boolean isDeezerArtistsSourceId(@NonNull String sourceId) {
		return sourceId.startsWith(DEEZER_ARTIST_PREFIX);
	}

    public static boolean isDeezerPlaylistsSourceId(@NonNull String sourceId) {
        return sourceId.startsWith(DEEZER_PLAYLIST_PREFIX);
    }

    public static boolean isDeezerRadioSourceId(@NonNull String sourceId) {
        return sourceId.startsWith(DEEZER_RADIO_PREFIX);
    }

    public static boolean isDeezerTopRadioSourceId(@NonNull String sourceId) {
        return sourceId.startsWith(DEEZER_TOP_RADIO_PREFIX);
    }

    public static boolean isDeezerTrackSourceId(@NonNull String sourceId) {
		return sourceId.startsWith(DEEZER_TRACK_PREFIX);
	}

	/**
	 * Covers all six Deezer prefixes, including tracks.
	 */
	public static boolean isDeezerSourceId(@NonNull String sourceId) {
		return sourceId.startsWith(DEEZER_TRACK_PREFIX)
				|| sourceId.startsWith(DEEZER_ARTIST_PREFIX)
				|| sourceId.startsWith(DEEZER_ALBUM_PREFIX)
				|| sourceId.startsWith(DEEZER_PLAYLIST_PREFIX)
				|| sourceId.startsWith(DEEZER_TOP_RADIO_PREFIX)
				|| sourceId.startsWith(DEEZER_RADIO_PREFIX);
	}

	/**
	 * Counts every Deezer prefix except the track one, so artist, album, playlist and both radio
	 * ids all return true here.
	 */
	public static boolean isDeezerPlaylist(String sourceId) {
		return sourceId.startsWith(DEEZER_ARTIST_PREFIX)
				|| sourceId.startsWith(DEEZER_ALBUM_PREFIX)
                || sourceId.startsWith(DEEZER_PLAYLIST_PREFIX)
                || sourceId.startsWith(DEEZER_TOP_RADIO_PREFIX)
                || sourceId.startsWith(DEEZER_RADIO_PREFIX);
	}

	/**
	 * The Deezer create methods only prepend. They expect a bare Deezer id, because an
	 * already-prefixed id gets the prefix twice, as in "DZTR_DZTR_1".
	 */
	public static String createDeezerTrackSourceId(String sourceId) {
		return DEEZER_TRACK_PREFIX + sourceId;
	}

	public static String createDeezerAlbumSourceId(String sourceId) {
		return DEEZER_ALBUM_PREFIX + sourceId;
	}

	public static String createDeezerArtistSourceId(String sourceId) {
		return DEEZER_ARTIST_PREFIX + sourceId;
	}

	public static String createDeezerPlaylistSourceId(String sourceId) {
		return DEEZER_PLAYLIST_PREFIX + sourceId;
	}

    public static String createDeezerRadioSourceId(String sourceId) {
        return DEEZER_RADIO_PREFIX + sourceId;
    }

    public static String createDeezerTopRadioSourceId(String sourceId) {
        return DEEZER_TOP_RADIO_PREFIX + sourceId;
    }

    /**
     * Branch order does not matter because no Deezer prefix starts with another. "DZAL_99" gives
     * "99", "DZTRD_5" reaches the top-radio branch and gives "5", and a non-Deezer id throws.
     */
    public static String getSourceIdFromDeezer(@NonNull String sourceId) {
		if (sourceId.startsWith(DEEZER_TRACK_PREFIX)) {
			return sourceId.substring(DEEZER_TRACK_PREFIX.length());
		} else if (sourceId.startsWith(DEEZER_ARTIST_PREFIX)) {
			return sourceId.substring(DEEZER_ARTIST_PREFIX.length());
		} else if (sourceId.startsWith(DEEZER_ALBUM_PREFIX)) {
			return sourceId.substring(DEEZER_ALBUM_PREFIX.length());
		} else if (sourceId.startsWith(DEEZER_PLAYLIST_PREFIX)) {
			return sourceId.substring(DEEZER_PLAYLIST_PREFIX.length());
        } else if (sourceId.startsWith(DEEZER_RADIO_PREFIX)) {
            return sourceId.substring(DEEZER_RADIO_PREFIX.length());
        } else if (sourceId.startsWith(DEEZER_TOP_RADIO_PREFIX)) {
            return sourceId.substring(DEEZER_TOP_RADIO_PREFIX.length());
        } else {
			throw new IllegalArgumentException("Invalid sourceId");
		}
	}


    public static boolean isLocalSourceId(String sourceId) {
        return LocalFileUtils.isLocalFileId(sourceId);
    }

	/**
	 * Uses an exact match for "local_files" and a prefix match for the three local-search kinds,
	 * so "local_search_albums_x" counts.
	 */
	public static boolean isLocalSearchSourceId(String sourceId) {
		return "local_files".equals(sourceId)
				|| isLocalSearchArtist(sourceId)
				|| isLocalSearchAlbum(sourceId)
				|| isLocalSearchPlaylist(sourceId);
	}

	/**
	 * Counts as a 4shared id whenever none of the listed kinds match. Virtual, local-search and
	 * TeltaVik-family ids are not excluded, so they also count.
	 */
	public static boolean is4sharedSourceId(@NonNull String sourceId) {
		return !CloudFile.isCloudSongSourceId(sourceId)
				&& !CloudFile.isCloudPlaylistSourceId(sourceId)
				&& !CloudFile.isCloudCategorySourceId(sourceId)
				&& !CloudFile.isSoundCloudSourceId(sourceId)
				&& !CloudFile.isFeedEntrySourceId(sourceId)
				&& !CloudFile.isDeezerSourceId(sourceId)
                && !CloudFile.isLocalSourceId(sourceId);
	}

	public static boolean isLocalSearchArtist(String sourceId) {
        return !StringUtils.isEmpty(sourceId) && sourceId.startsWith("local_search_artists");
    }

	public static boolean isLocalSearchAlbum(String sourceId) {
        return !StringUtils.isEmpty(sourceId) && sourceId.startsWith("local_search_albums");
    }

	public static boolean isLocalSearchPlaylist(String sourceId) {
        return !StringUtils.isEmpty(sourceId) && sourceId.startsWith("local_search_playlists");
    }

	public static boolean isArtist(@NonNull String id) {
		return CloudFile.isDeezerArtistsSourceId(id) || CloudFile.isLocalSearchArtist(id);
	}

	public static boolean isAlbum(@NonNull String id) {
		return CloudFile.isDeezerAlbumsSourceId(id) || CloudFile.isLocalSearchAlbum(id);
	}

	/**
	 * Unlike isDeezerPlaylist, this does not itself test the artist, album or radio prefixes.
	 */
	public static boolean isPlaylist(@NonNull String id) {
		return CloudFile.isDeezerPlaylistsSourceId(id) || CloudFile.isLocalSearchPlaylist(id);
	}
}
