/*
 * Lists the row kinds of mixed content lists, each with a fixed integer code that rows carry and
 * the header methods return.
 */
package com.zalnelia.core;

import java.util.EnumSet;

public enum ComplexViewType {
  NONE(-1),
  COMMON_HEADER(1),
  CONTENT(0),
  TRACKS_HEADER(101),
  TRACKS_FOOTER(102),
  ALBUMS_HEADER(201),
  ALBUMS_FOOTER(202),
  PLAYLIST_HEADER(301),
  PLAYLIST_FOOTER(302),
  PADDING(1001),
  ARTIST_HEADER(401),
  ARTIST_FOOTER(402),
  LOCAL_SEARCH_HEADER(501),
  CLOUD_SEARCH_HEADER(502),
  ADS(2001);


  private int value;

  ComplexViewType(int value) {
    this.value = value;
  }

  /**
   * Scans values linearly; an unknown code such as 999 yields NONE, as -1 does.
   */
  public static ComplexViewType fromInt(int value) {
    for (ComplexViewType it : values()) {
      if (it.value == value) {
        return it;
      }
    }
    return NONE;
  }

  public int getValue() {
    return value;
  }

  /**
   * Only header kinds are listed; footers, search headers, PADDING, ADS and CONTENT are left out.
   */
  public static EnumSet<ComplexViewType> CUSTOM_HEADER_TYPES = EnumSet.of(COMMON_HEADER, TRACKS_HEADER, ALBUMS_HEADER,
      PLAYLIST_HEADER, ARTIST_HEADER);
}
