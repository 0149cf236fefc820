/*
 * Column names for ID3 tag data: raw info, title, album, artist and duration.
 */
package com.zalnelia.provider.colums;

public interface ID3Columns {

    String ID3_INFO = "id3_info";

    String ID3_TITLE = "id3_title";
    String ALBUM = "album";
    String ARTIST = "artist";
    String DURATION = "duration";

}
