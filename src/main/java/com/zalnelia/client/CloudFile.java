/*
 * Builds and holds one file record, usually an audio track, that the app lists, searches, caches
 * and downloads. Static factories turn each provider's object (Sdk4File, TrackEntity, Track, two
 * Song types and a feed Entry) into a CloudFile: they fill the common fields, split artist and
 * title through SongInfo, build ID3 tags and a description in the form "artist - title (album)".
 * ID3 and Exif data are held either as objects or as JSON strings, and getters convert lazily from
 * one form to the other and cache the result. The transient global* fields carry search context,
 * and a non-null globalRequestUuid is what marks a file as coming from search, which in turn
 * changes what getLocalPath returns. Other predicates combine sourceId, parentId, path and
 * downloadStatus to classify a file as local, favourite or cached.
 */
package com.zalnelia.client;

import android.text.TextUtils;

import com.garlemex.object.Track;
import com.garlemex.object.Tracks;
import com.lanvilor.sdk.models.Sdk4File;
import com.teltavik.model.Song;
import com.cytefen.object.Entry;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.download.Helpers;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.MediaUtils;
import com.zalnelia.utils.StrUtils;
import com.zalnelia.utils.StringUtils;
import com.vpaliy.soundcloud.model.TrackEntity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adds file metadata to the source id and state kept by CloudObject; a file can also be built with
 * the no-arg constructor and filled field by field, as every factory below does.
 */
public class CloudFile extends CloudObject
{
	
	/**
	 * Format parsed by getDateFromTeltaVik; it also serves as the lock object for the lazy
	 * creation of sTeltaVikDateFormat.
	 */
	private static final String GO_MUSIC_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Created on first use and then shared by every call to getDateFromTeltaVik.
	 */
	private static SimpleDateFormat sTeltaVikDateFormat;

	/**
	 * Marker stored in globalRequestUuid by fromDzTrackForSearch, so isFromSearch is true for
	 * those tracks.
	 */
	public static final String DEEZER_TRACK_ID_ALIAS = "search_dz_tracks";

	/**
	 * Exact value of virusScanResult that isInfected treats as infected; the comparison is
	 * case-sensitive and null never matches.
	 */
	private static final String INFECTED = "infected";
	
	/**
	 * A sourceId starting with this prefix makes isLocalFile true even when LocalFileUtils does
	 * not recognise the id.
	 */
	public static final String MEDIA_PREFIX = "MEDIA_";

	
	private String name;

	private long size;

	private Date modified;

	private String description;

	private String path;

	private String parentId;

	private String downloadPage;

	private String ownerId;

	private String mimeType;

	private String md5;

	private boolean ownerOnly;

	private String status;

	private String virusScanResult;
	
	/**
	 * Parsed ID3 tags; this and id3Str are two forms of the same data, filled lazily from each
	 * other by getId3 and getId3Str.
	 */
	private MediaUtils.ID3Tags id3;
	
	private MediaUtils.Exif exif;
	
	/**
	 * JSON form of the ID3 tags; hasQuery searches it directly when the parsed id3 object has not
	 * been built.
	 */
	private String id3Str;
	
	private String exifStr;
	
	private int providerId;

	private String small_thumbnail;

	private String medium_thumbnail;

	private String large_thumbnail;

	private String linkSourceId;

	private String tmpName;

	/**
	 * The global* fields and downloadStatus are marked transient, so serializers that honour that
	 * modifier leave them out; resetGlobalRequestParams sets globalCategory back to -1.
	 */
	public transient int globalCategory;

	/**
	 * Index within search results; fromSCTrack fills it with the favourites count of the track.
	 */
	public transient int globalIndex = 0;

	public transient String globalQuery;

	/**
	 * Non-null means the file came from a search (see isFromSearch); each factory either sets a
	 * marker string here or leaves it null.
	 */
	public transient String globalRequestUuid;

	/**
	 * Compared against 200, 201 and 299 in isFavourite; every factory starts it at 0.
	 */
	public transient int downloadStatus;

	public CloudFile() {
		super();
	}

	/**
	 * Takes ID3 and Exif as objects; the JSON string forms stay null until getId3Str or getExifStr
	 * build them.
	 */
	public CloudFile(String sourceId, int state, String stateInfo, String name, long size, Date modified,
					 String description, String path, String parentId, String downloadPage, String ownerId,
					 String mimeType, String md5, boolean ownerOnly, String status, String virusScanResult,
					 MediaUtils.ID3Tags id3, MediaUtils.Exif exif) {
		super(sourceId, state, stateInfo);
		this.name = name;
		this.size = size;
		this.modified = modified;
		this.description = description;
		this.path = path;
		this.parentId = parentId;
		this.downloadPage = downloadPage;
		this.ownerId = ownerId;
		this.mimeType = mimeType;
		this.md5 = md5;
		this.ownerOnly = ownerOnly;
		this.status = status;
		this.virusScanResult = virusScanResult;
		this.id3 = id3;
		this.exif = exif;
	}
	
	/**
	 * Takes ID3 and Exif as JSON strings; the object forms stay null until getId3 or getExif parse
	 * them.
	 */
	public CloudFile(String sourceId, int state, String stateInfo, String name, long size, Date modified,
					 String description, String path, String parentId, String downloadPage, String ownerId,
					 String mimeType, String md5,boolean ownerOnly, String status, String virusScanResult,
					 String id3, String exif) {
		super(sourceId, state, stateInfo);
		this.name = name;
		this.size = size;
		this.modified = modified;
		this.description = description;
		this.path = path;
		this.parentId = parentId;
		this.downloadPage = downloadPage;
		this.ownerId = ownerId;
		this.mimeType = mimeType;
		this.md5 = md5;
		this.ownerOnly = ownerOnly;
		this.status = status;
		this.virusScanResult = virusScanResult;
		this.id3Str = id3;
		this.exifStr = exif;
	}

	public CloudFile copy()
    {
        // The copy receives the same ID3Tags and Exif instances, not clones, so editing the tags
        // of either file changes both.
        CloudFile cloudFile = new CloudFile(getSourceId(), getState(), getStateExtra(), getName(), getSize(), getModified(), getDescription(), getPath(), getParentId(),
                getDownloadPage(), getOwnerId(), getMimeType(), getMd5(), isOwnerOnly(), getStatus(), getVirusScanResult(), getId3(), getExif());
        // Carries the ID3 JSON string over as well, because the constructor above leaves id3Str
        // empty.
        cloudFile.id3Str = getId3Str();
        cloudFile.large_thumbnail = getLargeThumbnail();
        cloudFile.medium_thumbnail = getMediumThumbnail();
        cloudFile.small_thumbnail = getSmallThumbnail();
        cloudFile.linkSourceId = linkSourceId;
        return cloudFile;
    }

	public MediaUtils.ID3Tags getId3()
    {
		// Parses id3Str once and keeps the result; if parsing yields null, the next call tries
		// again.
		if (id3 == null)
        {
			id3 = MediaUtils.ID3Tags.fromJSON(id3Str);
		}
		return id3;
	}
	
	public String getId3Str()
    {
		// Builds the string only when none is cached, so a string that already exists stays in
		// place after setId3 swaps in other tags.
		if (id3Str == null && id3 != null)
        {
			id3Str = id3.toJSON();
		}
		return id3Str;
	}

	public void setId3(MediaUtils.ID3Tags id3)
    {
		this.id3 = id3;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public long getSize() {
		return size;
	}

    public void setSize(long size)
    {
        this.size = size;
    }

    public Date getModified()
    {
		return modified;
	}

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public String getPath() {
		return path;
	}

	public String getParentId() {
		return parentId;
	}

	public String getDownloadPage() {
		return downloadPage;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getMimeType() {
		return mimeType;
	}

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

    /**
     * md5 of the file
     *
     * @return nullable md5
     */
    public String getMd5() {
        return md5;
    }


	public boolean isOwnerOnly()
    {
		return ownerOnly;
	}

	public String getVirusScanResult() {
		return virusScanResult;
	}

	public boolean isInfected()
    {
		return isInfected(virusScanResult);
	}

	public static boolean isInfected(String virusScanResult) {
		return INFECTED.equals(virusScanResult);
	}
	
	public MediaUtils.Exif getExif()
    {
		// Parses only when a non-empty JSON string exists, so a file without Exif data keeps
		// returning null.
		if (exif == null && !StringUtils.isEmpty(exifStr))
        {
			exif = ConvertUtils.getGson().fromJson(exifStr, MediaUtils.Exif.class);
		}
		return exif;
	}
	
	public String getExifStr()
    {
		// Serializes with the same shared Gson instance that getExif uses for parsing, so the two
		// forms round-trip.
		if (exifStr == null && exif != null) {
			exifStr = ConvertUtils.getGson().toJson(exif);
		}
		return exifStr;
	}

	public void setExif(MediaUtils.Exif exif)
    {
		this.exif = exif;
	}

    /**
     * Fills the ID3 tags from the API tags when they are present, otherwise from the file name;
     * the chosen title then also replaces the file name, so both stay in step.
     */
    public static CloudFile from4shFile(Sdk4File file, boolean isForSearch)
    {
        CloudFile cloudFile = new CloudFile();
        cloudFile.setSourceId(file.getId());
        cloudFile.status = file.getStatus();
        cloudFile.ownerId = file.getOwnerId();
        cloudFile.parentId = file.getParentId();
        cloudFile.downloadPage = file.getDownloadPage();
        cloudFile.md5 = file.getMd5();
        cloudFile.mimeType = file.getMimeType();
        // The name is stored without its extension; it is used below as the fallback source for
        // artist and title.
        cloudFile.name = LocalFileUtils.removeExtention(file.getName());
        cloudFile.path = file.getPath();
        cloudFile.virusScanResult = file.getVirusScanResult();

        MediaUtils.ID3Tags id3Tags = new MediaUtils.ID3Tags();
        String artist;
        String name;
        Sdk4File.Id3 apiId3 = file.getId3();
        if (apiId3 != null)
        {
            id3Tags.track = apiId3.getTrack();
            id3Tags.year = apiId3.getYear();
            id3Tags.genre = apiId3.getGenre();
            id3Tags.album = getId3Info(apiId3.getAlbum());
            // Divided by 1000 with integer division, so a length of 215500 is stored as 215.
            id3Tags.length = apiId3.getLength() / 1000;
            id3Tags.preciseLength = apiId3.getPreciseLength();
            id3Tags.bitrate = String.valueOf(apiId3.getBitrate());
            id3Tags.samplerate = String.valueOf(apiId3.getSamplerate());

            artist = apiId3.getArtist();
            name = apiId3.getTitle();
            // With both artist and title present, only the title is run through SongInfo, with
            // mode 3, and the artist tag is kept as given.
            if (!StringUtils.isEmpty(artist) && !StringUtils.isEmpty(name))
            {
                SongInfo info = new SongInfo(apiId3.getTitle(), 3);
                name = info.getName();
            }

            else if (!StringUtils.isEmpty(name))
            {
                SongInfo info = new SongInfo(name, 0);
                if (StringUtils.isEmpty(artist))
                {
                    artist = info.getArtists();
                }

                name = info.getName();
            }
        }

        else
        {
            // With no API tags at all, artist and title both come from splitting the
            // extension-less file name.
            SongInfo info = new SongInfo(cloudFile.getName(), 0);
            artist = info.getArtists();
            name = info.getName();
        }

        // A null or empty artist becomes "<unknown>"; a title may still be empty here and is
        // handled just below.
        id3Tags.artist = getId3Info(artist);
        id3Tags.title = name;
        cloudFile.setId3(id3Tags);

        // The tags were already set on the file above; this changes the same object, so the
        // fallback title is visible through getId3.
        if (StringUtils.isEmpty(id3Tags.title))
        {
            id3Tags.title = cloudFile.name;
        }

        else
        {
            cloudFile.name = id3Tags.title;
        }

        // Built after the title has been settled, so the description never shows an empty title.
        cloudFile.description = getDescriptionInfo(id3Tags);
        cloudFile.exif = null;
        cloudFile.modified = file.getModified();
        cloudFile.size = file.getSize();
        cloudFile.downloadStatus = 0;

        if (isForSearch)
        {
            // Tags the file as a search result, so isFromSearch returns true and getLocalPath
            // returns null for non-local files.
            cloudFile.globalRequestUuid = "4shared";
        }

        return cloudFile;
    }

    public static List<CloudFile> from4shFiles(Sdk4File[] files, boolean isForSearch)
    {
        // Keeps the input order; a null array throws here instead of returning an empty list.
        List<CloudFile> cloudFiles = new ArrayList<CloudFile>(files.length);
        for (Sdk4File file : files)
        {
            cloudFiles.add(from4shFile(file, isForSearch));
        }

        return cloudFiles;
    }


    /**
     * Maps one TrackEntity to a file with fixed status and mime type; the whole title is split by
     * SongInfo into artist and title.
     */
    public static CloudFile fromSCTrack(TrackEntity track)
    {
        CloudFile cloudFile = new CloudFile();
        cloudFile.setSourceId(CloudObject.createSoundCloudSourceId(track.id));
        cloudFile.status = "normal";
        cloudFile.ownerId = String.valueOf(track.user_id);
        cloudFile.parentId = null;
        cloudFile.downloadPage = track.permalink_url;
        cloudFile.md5 = null;
        cloudFile.mimeType = "audio/mpeg";
        cloudFile.name = track.title;
        cloudFile.path = null;
        cloudFile.virusScanResult = null;
        // Uses the track artwork when present, otherwise the uploader's avatar; an empty artwork
        // URL also falls back to the avatar.
        cloudFile.large_thumbnail = !StringUtils.isEmpty(track.artwork_url) ? track.artwork_url : track.user.avatar_url;

        SongInfo info = new SongInfo(track.title, 0);

        MediaUtils.ID3Tags id3Tags = new MediaUtils.ID3Tags();
        id3Tags.album = getId3Info(track.permalink);
        id3Tags.title = info.getName();
        // The duration string is parsed with a default of 0 and divided by 1000, so "183000"
        // becomes 183.
        id3Tags.length = ConvertUtils.strToInt(track.duration, 0) / 1000;
        id3Tags.genre = getId3Info(track.genre);
        id3Tags.artist = getId3Info(info.getArtists());

        cloudFile.setId3(id3Tags);
        cloudFile.description = getDescriptionInfo(cloudFile.getId3());
        cloudFile.exif = null;
        cloudFile.modified = new Date(System.currentTimeMillis());
        // An unparsable or missing content size gives 0.
        cloudFile.size = ConvertUtils.strToLong(track.original_content_size, 0L);
        cloudFile.downloadStatus = 0;

        // Setting search params
        cloudFile.globalRequestUuid = "zalnelia";
        // The favourites count is stored as the index; the non-null globalRequestUuid set above
        // makes every track built here count as from search.
        cloudFile.globalIndex = ConvertUtils.strToInt(track.favoritings_count, 0);

        return cloudFile;
    }

	/**
	 * Delegates to fromDzTrack and then changes the status from "temporary" to "normal" and marks
	 * the file as a search result.
	 */
	public static CloudFile fromDzTrackForSearch(Track track, String query, String parentId, String deezerToken, String smallThumbnail)
	{
		CloudFile cloudFile = fromDzTrack(track, parentId, deezerToken, smallThumbnail);
		cloudFile.status = "normal";

		// Setting search params
		cloudFile.globalRequestUuid = DEEZER_TRACK_ID_ALIAS;
		return cloudFile;
	}

    /**
     * Builds a "temporary" track that belongs to the given parentId, with size 0 and the modified
     * time set to now.
     */
    public static CloudFile fromDzTrack(Track track, String parentId, String deezerToken, String smallThumbnail)
    {
        CloudFile cloudFile = new CloudFile();

        cloudFile.setSourceId(CloudObject.createDeezerTrackSourceId(track.id));
        cloudFile.status = "temporary";
        cloudFile.ownerId = null;
        cloudFile.parentId = parentId;
        cloudFile.downloadPage = null;
        cloudFile.md5 = null;
        cloudFile.mimeType = "audio/mpeg";
        cloudFile.name = track.title;
        cloudFile.path = null;
        cloudFile.virusScanResult = null;
        cloudFile.small_thumbnail = smallThumbnail;

        SongInfo info = new SongInfo(track.title, 2);

        MediaUtils.ID3Tags id3Tags = new MediaUtils.ID3Tags();
        // Album and artist fall back to "<unknown>" both when the nested object is null and when
        // its text is empty.
        id3Tags.album = track.album != null ? getId3Info(track.album.title) : "<unknown>";
        // Prefers the short title and uses the name that SongInfo splits out of the full title
        // only when the short one is empty.
        id3Tags.title = StringUtils.isEmpty(track.title_short) ? info.getName() : track.title_short;
        // The duration is stored as parsed, with no division by 1000, unlike the other factories.
        id3Tags.length = ConvertUtils.strToInt(track.duration, 0);
        id3Tags.genre = "<unknown>";
        id3Tags.artist = track.artist != null ? getId3Info(track.artist.name) : "<unknown>";

        cloudFile.setId3(id3Tags);
        cloudFile.description = getDescriptionInfo(cloudFile.getId3());
        cloudFile.exif = null;
        cloudFile.modified = new Date(System.currentTimeMillis());
        cloudFile.size = 0;
        cloudFile.downloadStatus = 0;

        return cloudFile;
    }

	private static String getId3Info(String infoName) {
		return getId3Info(infoName, "<unknown>");
	}

    /**
     * Returns def for a null or empty value, so "" and null both become "<unknown>" in the
     * one-argument form.
     */
    private static String getId3Info(String infoName, String def)
    {
        return StringUtils.isEmpty(infoName) ? def : infoName;
    }

    private static String getDescriptionInfo(MediaUtils.ID3Tags id3Tags)
    {
        return getDescriptionInfo(id3Tags.artist, id3Tags.title, id3Tags.album);
    }

    private static String getDescriptionInfo(String artist, String title, String album)
    {
        // Plain concatenation, so nulls print as "null"; artist "A", title "T" and album
        // "<unknown>" give "A - T (<unknown>)".
        return artist + " - " + title + " (" + album + ")";
    }

	public static List<CloudFile> fromTracks(List<TrackEntity> tracks)
	{
		List<CloudFile> cloudFiles = new ArrayList<CloudFile>(tracks.size());
		for (TrackEntity track : tracks)
		{
			cloudFiles.add(fromSCTrack(track));
		}

		return cloudFiles;
	}

	public static ArrayList<CloudFile> fromDzTracks(Tracks tracks, String query, String parentId,
													String deezerToken, String smallThumbnail, boolean fromSearch)
	{
		// Null data gives a new empty list; non-null data is mapped in order with the search or
		// plain factory, as fromSearch selects.
		if (tracks.data == null)
		{
			return new ArrayList<CloudFile>();
		}
		ArrayList<CloudFile> cloudFiles = new ArrayList<CloudFile>(tracks.data.size());
		for (Track track : tracks.data)
		{
			cloudFiles.add(fromSearch ? fromDzTrackForSearch(track, query, parentId, deezerToken, smallThumbnail) : fromDzTrack(track, parentId, deezerToken, smallThumbnail));
		}

		return cloudFiles;
	}

	public static CloudFile fromSearchGoMSong(String sourceId, Song song)
	{
		CloudFile cloudFile = fromGoMSong(sourceId, song);
		cloudFile.status = "normal";
		return cloudFile;
	}

	/**
	 * Builds a "temporary" track from a Song whose mp3 URL becomes the download page;
	 * globalRequestUuid stays null, so isFromSearch is false.
	 */
	public static CloudFile fromGoMSong(String sourceId, Song song)
	{
		CloudFile cloudFile = new CloudFile();

		cloudFile.setSourceId(sourceId);
		cloudFile.status = "temporary";
		cloudFile.ownerId = null;
		cloudFile.parentId = null;
		cloudFile.downloadPage = song.getMp3();
		cloudFile.md5 = null;
		cloudFile.mimeType = "audio/mpeg";
		cloudFile.name = song.getSong();
		cloudFile.path = null;
		cloudFile.virusScanResult = null;
		cloudFile.small_thumbnail = song.getImage1();

		MediaUtils.ID3Tags id3Tags = new MediaUtils.ID3Tags();
		id3Tags.album = CloudFile.getId3Info(song.getAlbum());
		id3Tags.title = CloudFile.getId3Info(song.getSong());
		id3Tags.length = song.getDuration();
		id3Tags.genre = "<unknown>";
		// The artist is copied as is, without the "<unknown>" fallback that album and title get.
		id3Tags.artist = song.getArtist();

		cloudFile.setId3(id3Tags);
		cloudFile.description = CloudFile.getDescriptionInfo(cloudFile.getId3());
		cloudFile.exif = null;
		cloudFile.modified = new Date(System.currentTimeMillis());
		// Estimated size, bitrate × 1000 × duration computed in int before widening to long;
		// bitrate 128 and duration 200 give 25,600,000.
		cloudFile.size = song.getBitrate() * 1000 * song.getDuration();
		cloudFile.downloadStatus = 0;

		// Setting search params
		cloudFile.globalRequestUuid = null;

		return cloudFile;
	}

	/**
	 * Parses a timestamp with the shared format and uses the current time when the text does not
	 * match the pattern.
	 */
	private static Date getDateFromTeltaVik(String originalDate)
	{
		Date modified;
		// Double-checked lazy creation: the second null check inside the lock stops two threads
		// from each creating a format.
		if (sTeltaVikDateFormat == null)
		{
			synchronized (GO_MUSIC_DATE_PATTERN)
			{
				if (sTeltaVikDateFormat == null)
				{
					sTeltaVikDateFormat = new SimpleDateFormat(GO_MUSIC_DATE_PATTERN, Locale.US);
				}
			}
		}
		try
		{
			modified = sTeltaVikDateFormat.parse(originalDate);
		}
		catch (ParseException pe)
		{
			modified = new Date(System.currentTimeMillis());
		}

		return modified;
	}

    /**
     * Builds a track from the other Song type and writes the parsed title, and an artist when
     * missing, back into the passed song object.
     */
    public static CloudFile fromGoMSong(com.melrito.object.Song song)
    {
        CloudFile cloudFile = new CloudFile();

        // The source id is built with the same helper as fromSCTrack, using the song's unique
        // resource id.
        cloudFile.setSourceId(CloudObject.createSoundCloudSourceId(song.ResourceUniqueId));
        cloudFile.status = "temporary";
        cloudFile.ownerId = null;
        cloudFile.parentId = null;
        cloudFile.downloadPage = song.SongUrl;
        cloudFile.md5 = null;
        cloudFile.mimeType = "audio/mpeg";
        cloudFile.name = song.SongName;

        // Splits the Title field, not SongName; cloudFile.name already holds the original SongName
        // because it was read before the overwrite below.
        SongInfo info = new SongInfo(song.Title, 0);
        song.SongName = info.getName();
        if(StringUtils.isEmpty(song.ArtistName))
        	song.ArtistName = info.getArtists();
        if(StringUtils.isEmpty(cloudFile.name))
        	cloudFile.name = !StringUtils.isEmpty(info.getName()) ? info.getName() : song.ArtistName;
        cloudFile.path = null;
        cloudFile.virusScanResult = null;
        cloudFile.large_thumbnail = song.CoverUrl;

        MediaUtils.ID3Tags id3Tags = new MediaUtils.ID3Tags();
        id3Tags.album = "<unknown>";
        id3Tags.title = song.SongName;
        id3Tags.length = song.DurationInSeconds;
        id3Tags.genre = "<unknown>";
        id3Tags.artist = CloudFile.getId3Info(song.ArtistName);

        cloudFile.setId3(id3Tags);
        cloudFile.description = CloudFile.getDescriptionInfo(cloudFile.getId3());
        cloudFile.exif = null;
        cloudFile.modified = getDateFromTeltaVik(song.LastModification);
        // Size estimate assumes a fixed 256 × 1000 per second; 180 seconds gives 46,080,000.
        cloudFile.size = 256 * 1000 * song.DurationInSeconds;
        cloudFile.downloadStatus = 0;

        // Setting search params
        cloudFile.globalRequestUuid = null;

        return cloudFile;
    }

	/**
	 * Builds a "temporary" track from a feed entry with length and size 0; the feed artist is
	 * added to the artists SongInfo found in the title.
	 */
	public static CloudFile fromFeedEntry(Entry iTunesSong)
	{
		CloudFile cloudFile = new CloudFile();

		cloudFile.setSourceId(CloudObject.createFeedEntrySourceId(iTunesSong.id.attributes.id));
		cloudFile.status = "temporary";
		cloudFile.ownerId = null;
		cloudFile.parentId = null;
		cloudFile.downloadPage = null;
		cloudFile.md5 = null;
		cloudFile.mimeType = "audio/mpeg";
		cloudFile.name = iTunesSong.title.label;
		cloudFile.path = null;
		cloudFile.virusScanResult = null;
		// Takes the last image in the array as the large thumbnail; an empty array gives null.
		cloudFile.large_thumbnail = iTunesSong.image.length > 0 ? iTunesSong.image[iTunesSong.image.length - 1].label : null;

		SongInfo info = new SongInfo(iTunesSong.title.label, 1);

		MediaUtils.ID3Tags id3Tags = new MediaUtils.ID3Tags();
		id3Tags.album = getId3Info(iTunesSong.collection.name.label);
		id3Tags.title = info.getName();
		id3Tags.length = 0;
		id3Tags.genre = getId3Info(iTunesSong.category.attributes.label);
		// Added before getArtists is read, so the result holds the feed artist along with any
		// artist SongInfo parsed from the title.
		info.addArtist(iTunesSong.artist.label);
		id3Tags.artist = getId3Info(info.getArtists());

		cloudFile.setId3(id3Tags);
		cloudFile.description = getDescriptionInfo(cloudFile.getId3());
		cloudFile.exif = null;
		cloudFile.modified = new Date(System.currentTimeMillis());
		cloudFile.size = 0;
		cloudFile.downloadStatus = 0;

        // Setting search params
        cloudFile.globalRequestUuid = null;

		return cloudFile;
	}

	public int getDownloadStatus()
    {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public String getSmallThumbnail() {
		return small_thumbnail;
	}

	public String getMediumThumbnail() {
		return medium_thumbnail;
	}

	public String getLargeThumbnail() {
		return large_thumbnail;
	}

	public void setSmallThumbnail(final String artworkUrl) {
		this.small_thumbnail = artworkUrl;
	}

	public void setMediumThumbnail(final String artworkUrl) {
		this.medium_thumbnail = artworkUrl;
	}

	public void setLargeThumbnail(final String artworkUrl) {
		this.large_thumbnail = artworkUrl;
	}

    public String getLinkSourceId() {
        return linkSourceId;
    }

	public void setLinkSourceId(String linkSourceId) {
		this.linkSourceId = linkSourceId;
	}

	public String getTmpName() {
		return tmpName;
	}

    public void setTmpName(String tmpName)
    {
        this.tmpName = tmpName;
    }

    public boolean isFromSearch()
    {
        // Set by the search factories and cleared by resetGlobalRequestParams; getLocalPath
        // depends on it.
        return globalRequestUuid != null;
    }

	public void resetGlobalRequestParams()
	{
		globalRequestUuid = null;
		globalQuery = null;
		globalCategory = -1;
		globalIndex = 0;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isDownloadedFromSearch()
    {
		// True when the parent is a local folder id, which is how a search result that was
		// downloaded locally is recognised.
		return parentId != null && LocalFileUtils.isLocalFileId(parentId);
	}

	public boolean isExistOnLocal()
    {
		// The stored path is resolved through Helpers.getLocalPath before checking the disk; an
		// empty path gives false without any disk access.
		return !StringUtils.isEmpty(getPath()) ? new File(Helpers.getLocalPath(getPath())).exists() : false;
	}

	public String getLocalPath()
    {
		// A local file returns its path as it is; a non-search file with a path maps it through
		// Helpers.getLocalFilePath; anything else gives null.
		return isLocalFile() ? getPath() : (!isFromSearch() && !StringUtils.isEmpty(getPath()) ? Helpers.getLocalFilePath(getPath()): null);
	}

	public boolean isLocalFile()
    {
		// Local either by id format or by the MEDIA_ prefix; an empty or null sourceId with no
		// local id format gives false.
		return LocalFileUtils.isLocalFileId(getSourceId()) || (!StringUtils.isEmpty(getSourceId()) && getSourceId().startsWith(MEDIA_PREFIX));
	}

	public boolean isFavourite()
    {
		// Only these three status codes count, and never for a local file, whatever its status.
		return (downloadStatus == 200 || 
				downloadStatus == 201 || 
				downloadStatus == 299) 
				&& !LocalFileUtils.isLocalFileId(getSourceId());
	}

	public boolean isDownloadSizeEqual(long size)
    {
		// An exact size match passes; for mime types whose preview size can differ, any positive
		// size passes, so a stored 5000 and a download of 4800 match only for those types.
		return getSize() == size || (FileInfoUtils.isFilePreviewSizeCanBeDifferent(getMimeType()) && size > 0);
	}
	
	public int getProviderId()
    {
		return providerId;
	}

	public void setProviderId(int providerId)
    {
		this.providerId = providerId;
	}

	public TracksTable.TrackProviderType getTracktype()
    {
		return TracksTable.TrackProviderType.getTrackProviderType(providerId);
	}

	public void setDescription(String description)
    {
		this.description = description;
	}

	public void setDownloadPage(String downloadPage)
    {
		this.downloadPage = downloadPage;
	}

	public void setOwnerId(String ownerId)
    {
		this.ownerId = ownerId;
	}

	public void setMd5(String md5)
    {
		this.md5 = md5;
	}

	public void setOwnerOnly(boolean ownerOnly)
    {
		this.ownerOnly = ownerOnly;
	}

	public void setVirusScanResult(String virusScanResult)
    {
		this.virusScanResult = virusScanResult;
	}

	/**
	 * Builds a search text in the form "artist - title", or only the title when no artist or album
	 * is known, and falls back to the file name when there are no tags.
	 */
	public String getQuery()
    {
		String result = "";
    	MediaUtils.ID3Tags id3 = getId3();
    	if (id3 == null) {
    		return getName();
    	}
    	String artists = id3.getArtist();
    	// An unknown artist is replaced by the album, so artist "<unknown>", album "Best" and
    	// title "T" give "Best - T".
    	if (StringUtils.isEmpty(artists) || StringUtils.equals(artists, "<unknown>")) {
    		artists = id3.getAlbum();
    		if (StringUtils.isEmpty(artists) || StringUtils.equals(artists, "<unknown>")) {
    			artists = "";
    		}
    	}
    	// For several artists joined by " & ", keeps the first one that is non-empty after
    	// trimming, so "X & Y" becomes "X".
    	if (!StringUtils.isEmpty(artists) && artists.contains(" & ")) {
    		for (String artist : TextUtils.split( artists, " & ")) {
    			artists = artist.trim();
    			if (!StringUtils.isEmpty(artists)) {
    				break;
    			}
    		}
    	}
    	String songName = id3.getTitle();
		if (StringUtils.isEmpty(songName)) {
			songName = getName();
		}
    	result = (!StringUtils.isEmpty(artists) ? artists + " - " : "") + songName;
    	return result;
    }

	/**
	 * An empty query matches every file; otherwise the name, the path and then each known tag are
	 * checked in turn, and "<unknown>" values are skipped.
	 */
	public boolean hasQuery(String query)
    {
		if (StringUtils.isEmpty(query))
			return true;
		if (StrUtils.contains(getName(), query) || StrUtils.contains(getPath(), query))
			return true;
		// Reads the field directly rather than getId3, so tags still in JSON form are searched
		// through the raw string values below without being parsed.
		if (id3 != null)
        {
			 if (!"<unknown>".equals(id3.getTitle()) && StrUtils.contains(id3.getTitle(), query)) 
				return true;
			 if (!"<unknown>".equals(id3.getArtist()) && StrUtils.contains(id3.getArtist(), query)) 
					return true;
			 if (!"<unknown>".equals(id3.getAlbum()) && StrUtils.contains(id3.getAlbum(), query)) 
					return true;
			 if (!"<unknown>".equals(id3.getGenre()) && StrUtils.contains(id3.getGenre(), query)) 
					return true;
			 // A year is checked only when positive, so a year of 0 never matches a query such as
			 // "0".
			 if (id3.getYear() > 0 && StrUtils.contains(String.valueOf(id3.getYear()), query))
				 return true;
		}//get search info from gson string
        else if(!StringUtils.isEmpty(id3Str))
        {
    		// Searches every value found in the JSON string; an empty list of values falls through
    		// and returns false.
    		List<String> values = ConvertUtils.getGsonValues(id3Str);
    		if(!values.isEmpty())
    		 return !ArrayUtils.filteredArray(values, value->{
    			return !StringUtils.equals(value, "<unknown>") && StrUtils.contains(value, query);
    		}).isEmpty();
    	}
    	return false;
	}

	public String getParentName()
    {
		// For a local file, returns the name of the folder that holds it; non-local files give
		// null.
		return isLocalFile() ? new File(getPath()).getParentFile().getName() : null;
	}

	public String getLocalFileParentId()
    {
		// For a local file, returns the source id of its folder, built from the path in the same
		// way local ids are made.
		return isLocalFile() ? LocalFileUtils.getSourceIdForLocalFile(new File(getPath()).getParentFile()) : null;
	}

	public CacheType getCacheType()
    {
		// The cache type is chosen from the parent and source ids together, so changing either can
		// move the file to a different cache.
		return FileCache.getCacheType(getParentId(), getSourceId());
	}

    @Override
    public String toString()
    {
        return "sourceId: " + getSourceId() + ", info: \"" + getDescription() + "\"";
    }
}
