/*
 * Reads audio metadata and embedded cover art through one shared Android MediaMetadataRetriever.
 * It also defines two serializable holders, ID3Tags and Exif, that round-trip through JSON with
 * the Gson from ConvertUtils. Each public reader locks the retriever and points it at a file path,
 * or at a URI with headers. It then either copies tags into a new ID3Tags through extractID3Tags
 * and getTag, or decodes the embedded picture into a Bitmap. Because the lock spans both
 * setDataSource and the reads, concurrent callers cannot swap the source between them. Failures
 * are logged and come back as null.
 */
package com.zalnelia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MediaUtils {
    private static final String TAG = "MediaUtils";

    /**
     * Extra keys given to getTag as its second choice, read only when the platform's standard key
     * returns null; 24 is used alone as the sample-rate key.
     */
    private static final int METADATA_KEY_ALBUM_V2 = 25;
    private static final int METADATA_KEY_ARTIST_V2 = 26;
    private static final int METADATA_KEY_COMPOSER = 28;
    private static final int METADATA_KEY_GENRE_V2 = 30;
    private static final int METADATA_KEY_TITLE_V2 = 31;
    private static final int METADATA_KEY_SAMPLE_RATE = 43;

    /**
     * Placeholder for text tags that neither key supplies, and the starting value of the ID3Tags
     * text fields.
     */
    public static final String UNKNOWN = "<unknown>";

    /**
     * One instance shared by all callers; every use must hold its monitor, because the data source
     * set by setDataSource is state that later extract calls read.
     */
    private static final MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();

    private static String getTag(int key1, int key2) {
        return getTag(key1, key2, null);
    }

    /**
     * Tries key1, then key2 only if key1 gave null and key2 is not negative, so -1 means no
     * fallback. An empty string from the retriever counts as a value and is not replaced by
     * defaultValue.
     */
    private static String getTag(int key1, int key2, String defaultValue) {
        String result = mediaRetriever.extractMetadata(key1);
        if ((result == null) && (key2 >= 0))
            result = mediaRetriever.extractMetadata(key2);
        if (result == null)
            return defaultValue;
        return result;
    }

    /**
     * Must run inside the retriever lock right after setDataSource. Genre, album, artist and title
     * fall back to the extra keys and then to UNKNOWN; the other tags use a single key.
     */
    private static ID3Tags extractID3Tags() {
        ID3Tags result = new ID3Tags();
        result.track = ConvertUtils.strToInt(getTag(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, -1), 0);
        result.year = ConvertUtils.strToInt(getTag(MediaMetadataRetriever.METADATA_KEY_YEAR, -1), 0);
        result.genre = getTag(MediaMetadataRetriever.METADATA_KEY_GENRE, METADATA_KEY_GENRE_V2, UNKNOWN);
        result.album = getTag(MediaMetadataRetriever.METADATA_KEY_ALBUM, METADATA_KEY_ALBUM_V2, UNKNOWN);
        result.artist = getTag(MediaMetadataRetriever.METADATA_KEY_ARTIST, METADATA_KEY_ARTIST_V2, UNKNOWN);
        result.title = getTag(MediaMetadataRetriever.METADATA_KEY_TITLE, METADATA_KEY_TITLE_V2, UNKNOWN);
        result.bitrate = getTag(MediaMetadataRetriever.METADATA_KEY_BITRATE, -1);
        result.samplerate = getTag(METADATA_KEY_SAMPLE_RATE, -1);
        result.length = ConvertUtils.strToInt(getTag(MediaMetadataRetriever.METADATA_KEY_DURATION, -1), 0);
        // Duration arrives in milliseconds: 2500 becomes preciseLength 2.5 and length 2, while
        // 1000 or less stays the raw number and preciseLength stays 0.
        if (result.length > 1000) {
            result.preciseLength = (float)result.length / 1000f;
            result.length = result.length / 1000;
        }
        return result;
    }

    /**
     * Returns null for a missing or zero-length file without touching the retriever, and also when
     * setting the source or reading tags throws.
     */
    public static ID3Tags getID3Tags(File file) {
        ID3Tags result = null;

        if (file.exists() && (file.length() > 0)) {
            synchronized (mediaRetriever) {
                try {
                    mediaRetriever.setDataSource(file.getAbsolutePath());
                    result = extractID3Tags();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        return result;
    }

    public static ID3Tags getID3Tags(Uri uri, Map<String, String> headers) {
        ID3Tags result = null;

        synchronized (mediaRetriever) {
            try {
                // A URI cannot be checked for existence first, so any failure to open it ends in
                // the logged null result.
                mediaRetriever.setDataSource(uri.toString(), (headers == null) ? (new HashMap<String, String>()) : headers);
                result = extractID3Tags();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return result;
    }

    public static Bitmap getEmbeddedThumbnail(File file) {
        Bitmap result = null;

        if (file.exists() && (file.length() > 0)) {
            synchronized (mediaRetriever) {
                try {
                    mediaRetriever.setDataSource(file.getAbsolutePath());
                    // Null when the source has no embedded picture; decodeByteArray also returns
                    // null for bytes it cannot decode, so callers must handle null either way.
                    byte[] data = mediaRetriever.getEmbeddedPicture();
                    if (data != null) {
                        result = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        return result;
    }

    /**
     * Holds image EXIF values as strings, with the GPS coordinates and their reference values in
     * separate fields.
     */
    public static class Exif implements java.io.Serializable {
        public String width;
        public String height;
        public String make;
        public String model;
        public String dateTimeOriginal;

        public String latitude;
        public String latitudeRef;
        public String longitude;
        public String longitudeRef;

        public String toJSON() {
            return ConvertUtils.getGson().toJson(this);
        }

        /**
         * Returns null for empty input or malformed JSON, the latter without logging, unlike
         * ID3Tags.fromJSON, which logs and returns a default object.
         */
        public static Exif fromJSON(String value) {
            if (!StringUtils.isEmpty(value)) {
                try {
                    return ConvertUtils.getGson().fromJson(value, Exif.class);
                } catch (JsonSyntaxException ignored) {}
            }
            return null;
        }
    }

    /**
     * Filled by extractID3Tags or restored from JSON; text fields start as UNKNOWN, numbers at 0,
     * and bitrate and samplerate at null.
     */
    public static class ID3Tags implements Serializable {
        public int track;
        public int year;
        public String genre = UNKNOWN;
        public String album = UNKNOWN;
        public String artist = UNKNOWN;
        public String title = UNKNOWN;
        public int length;
        public float preciseLength;
        public String bitrate;
        public String samplerate;

        public int getTrack() {
            return track;
        }

        public void setTrack(int track) {
            this.track = track;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public String getGenre() {
            return genre;
        }

        public void setGenre(String genre) {
            this.genre = genre;
        }

        public String getAlbum() {
            return album;
        }

        public void setAlbum(String album) {
            this.album = album;
        }

        public String getArtist() {
            return artist;
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public float getPreciseLength() {
            return preciseLength;
        }

        public void setPreciseLength(float preciseLength) {
            this.preciseLength = preciseLength;
        }

        public String getBitrate() {
            return bitrate;
        }

        public void setBitrate(String bitrate) {
            this.bitrate = bitrate;
        }

        public String getSamplerate() {
            return samplerate;
        }

        public void setSamplerate(String samplerate) {
            this.samplerate = samplerate;
        }

        public String toJSON() {
            return ConvertUtils.getGson().toJson(this);
        }

        public static ID3Tags fromJSON(String value) {
            if (!StringUtils.isEmpty(value)) {
                try {
                    return ConvertUtils.getGson().fromJson(value, ID3Tags.class);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            // Never returns null: empty or unparsable input gives a fresh instance with UNKNOWN
            // text fields and zero numbers.
            return new ID3Tags();
        }
    }

}
