/*
 * Holds the state of one browsed artist, album or playlist page: its source, parent and root ids,
 * display texts, counts and flags, and which content section is shown. A new instance carries
 * FAKE_ID as its source id and stays invalid until a real id is set. The folder-type checks
 * classify the page from the source id through CloudFolder. The ContentShowType chooses the
 * ComplexViewType header code for normal and empty-search lists.
 */
package com.zalnelia.core;

import com.zalnelia.client.CloudFolder;
import com.zalnelia.utils.StringUtils;

import java.io.Serializable;
import java.util.EnumSet;

public class ArtistInfo implements Serializable {
  private String sourceId;
  private String rootSourceId;
  private String title;

  private boolean isArtist;
  private boolean isFromSearch;
  private boolean squareAvatar;
  private boolean isFiltered = false;
  private boolean needServerData;
  private int albumsYear;
  private int numAlbums;
  private int numPlaylists;
  private String parentSourceId;

  private String textDesc1;
  private String textDesc2;
  private String parentTitle;

  private ContentShowType contentShowType;

  /**
   * Placeholder id stored by the constructor; isValid compares against it, so an instance whose id
   * was never replaced reports invalid.
   */
  public static final String FAKE_ID = "artist_source_id";
  /**
   * Show types whose header counts as expanded: the brief view plus the album and playlist track
   * lists.
   */
  public static final EnumSet<ContentShowType> HEADER_EXPANDED = EnumSet.of(ContentShowType.BRIEF, ContentShowType
      .ALBUM_TRACKS, ContentShowType.PLAYLIST_TRACKS);

  public ArtistInfo() {
    setSourceId(FAKE_ID);
  }

  /**
   * True once setSourceId has stored an id different from FAKE_ID.
   */
  public boolean isValid() {
    return !(StringUtils.equals(FAKE_ID, getSourceId()));
  }

  public boolean isArtist() {
    return isArtist;
  }

  public void setArtist(boolean artist) {
    isArtist = artist;
  }

  public int getNumAlbums() {
    return numAlbums;
  }

  public void setNumAlbums(int numAlbums) {
    this.numAlbums = numAlbums;
  }

  public int getNumPlaylists() {
    return numPlaylists;
  }

  public void setNumPlaylists(int numPlaylists) {
    this.numPlaylists = numPlaylists;
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  public boolean isFromSearch() {
    return isFromSearch;
  }

  public void setFromSearch(boolean isFromSearch) {
    this.isFromSearch = isFromSearch;
  }

  public String getParentSourceId() {
    return parentSourceId;
  }

  public void setParentSourceId(String parentSourceId) {
    this.parentSourceId = parentSourceId;
  }

  public String getRootSourceId() {
    return rootSourceId;
  }

  public void setRootSourceId(String rootSourceId) {
    this.rootSourceId = rootSourceId;
  }

  public boolean isSquareAvatar() {
    return squareAvatar;
  }

  public void setSquareAvatar(boolean squareAvatar) {
    this.squareAvatar = squareAvatar;
  }

  public int getAlbumsYear() {
    return albumsYear;
  }

  public void setAlbumsYear(int albumsYear) {
    this.albumsYear = albumsYear;
  }

  public String getParentTitle() {
    return parentTitle;
  }

  public void setParentTitle(String parentTitle) {
    this.parentTitle = parentTitle;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTextDesc1() {
    return textDesc1;
  }

  public void setTextDesc1(String textDesc1) {
    this.textDesc1 = textDesc1;
  }

  public String getTextDesc2() {
    return textDesc2;
  }

  public void setTextDesc2(String textDesc2) {
    this.textDesc2 = textDesc2;
  }

  public ContentShowType getContentShowType() {
    return contentShowType;
  }

  public void setContentShowType(ContentShowType contentShowType) {
    this.contentShowType = contentShowType;
  }

  /**
   * An artist page is always top level; any other page is top level only when its own source id
   * equals its root id.
   */
  public boolean isTopLevel() {
    return isArtist() || StringUtils.equals(getSourceId(), getRootSourceId());
  }

  /**
   * Only the folder type that CloudFolder derives from the source id decides this, so changing the
   * id changes the answer.
   */
  public boolean isAlbum() {
    return CloudFolder.getFolderType(getSourceId()) == CloudFolder.FOLDER_TYPE_DEEZER_ALBUMS;
  }

  /**
   * Two folder types count as playlists: the cloud playlist type and the other playlist folder
   * type.
   */
  public boolean isPlaylist() {
    int folderType = CloudFolder.getFolderType(getSourceId());
    return folderType == CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST || folderType == CloudFolder.FOLDER_TYPE_DEEZER_PLAYLISTS;
  }

  /**
   * BRIEF maps to the common header, MORE_ALBUMS and MORE_PLAYLISTS to their own headers, and all
   * three track views share the tracks header. contentShowType must be set first, because a switch
   * on a null enum throws NullPointerException.
   */
  public int getCustomHeaderType() {
    switch (contentShowType) {
      case BRIEF:
        return ComplexViewType.COMMON_HEADER.getValue();

      case MORE_ALBUMS:
        return ComplexViewType.ALBUMS_HEADER.getValue();

      case MORE_PLAYLISTS:
        return ComplexViewType.PLAYLIST_HEADER.getValue();

      case MORE_TRACKS:
      case ALBUM_TRACKS:
      case PLAYLIST_TRACKS:
        return ComplexViewType.TRACKS_HEADER.getValue();
    }
    // -1 equals ComplexViewType.NONE's value, so fromInt decodes it to NONE.
    return -1;
  }

  /**
   * Unlike getCustomHeaderType, this maps BRIEF to the tracks header, so an empty search on the
   * brief page shows a tracks header rather than the common one.
   */
  public int getEmptySearchHeaderType() {
    switch (contentShowType) {
      case BRIEF:
      case MORE_TRACKS:
      case ALBUM_TRACKS:
      case PLAYLIST_TRACKS:
        return ComplexViewType.TRACKS_HEADER.getValue();

      case MORE_ALBUMS:
        return ComplexViewType.ALBUMS_HEADER.getValue();

      case MORE_PLAYLISTS:
        return ComplexViewType.PLAYLIST_HEADER.getValue();
    }
    return -1;
  }

  public boolean isFiltered() {
    return isFiltered;
  }

  public void setFiltered(boolean filtered) {
    isFiltered = filtered;
  }

  public boolean isNeedServerData() {
    return needServerData;
  }

  public void setNeedServerData(boolean needServerData) {
    this.needServerData = needServerData;
  }

  public enum ContentShowType {
    BRIEF, MORE_ALBUMS, MORE_PLAYLISTS, MORE_TRACKS, ALBUM_TRACKS, PLAYLIST_TRACKS
  }
}
