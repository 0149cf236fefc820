/*
 * Models one node of the app's browsable folder tree, whether it comes from the cloud SDK, from
 * fixed virtual roots such as My account, Search or Categories, from catalog albums, artists,
 * playlists, genres and radios, or from on-device files and local search results. The static
 * factories build instances and set the parent id and slash-joined path that place each node in
 * the tree, while getFolderType maps a source id back to one of the FOLDER_TYPE codes by exact
 * alias match first and source-id pattern checks second. The transient global request fields tag
 * folders produced by a search, so isFromSearch and isSearchParamsEqual can tell search results
 * apart from browsed ones. Sync, view and download fields are local state that copy carries over;
 * the search tags are not copied.
 */
package com.zalnelia.client;

import com.garlemex.object.Album;
import com.garlemex.object.Albums;
import com.garlemex.object.Artist;
import com.garlemex.object.Artists;
import com.garlemex.object.GenreData;
import com.garlemex.object.Genres;
import com.garlemex.object.Playlist;
import com.garlemex.object.Playlists;
import com.garlemex.object.RadioData;
import com.garlemex.object.Radios;
import com.lanvilor.sdk.models.Sdk4Folder;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.download.Helpers;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.provider.tables.DiscoveryUtils;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * Folder information. This object contains only folders information.
 */
public class CloudFolder extends CloudObject implements Serializable {
	/**
	 * Fragments that appear in catalog picture URLs when no real image exists; the converters
	 * below store null in folderLink instead of such a URL.
	 */
	private static final String DEEZER_ARTIST_NO_COVER = "/images/artist//56x56-";
	private static final String DEEZER_ALBUM_NO_COVER = "/images/cover//56x56-";
	private static final String DEEZER_PLAYLIST_NO_COVER = "/images/playlist//56x56-";
	private static final String DEEZER_RADIO_NO_COVER = "/images/misc//56x56-";

	/**
	 * Joins every virtual path below, so TOP_FOLDER_PATH is "/" and SEARCH_FOLDER_PATH is
	 * "/Search".
	 */
	public static final String FOLDER_SEPARATOR = "/";

	public static final String SEARCH_PARENT_ID_ALIAS = "search_files";

	public static final String SEARCH_FOLDER_NAME = "Search";
	public static final String SEARCH_FOLDER_ID_ALIAS = "search_saved";
	/**
	 * Virtual roots pair a display name, a fixed source-id alias that getTopFolderType matches
	 * exactly, and a path built from the separator.
	 */
	public static final String SEARCH_FOLDER_PATH = FOLDER_SEPARATOR + SEARCH_FOLDER_NAME;

	public static final String TOP_FOLDER_NAME = "My account";
	public static final String TOP_FOLDER_ID_ALIAS = "my_account";
	public static final String TOP_FOLDER_PATH = FOLDER_SEPARATOR;

	public static final String LOCAL_FOLDER_NAME = "My device";
	public static final String LOCAL_FOLDER_ID_ALIAS = "local_files";
	public static final String LOCAL_FOLDER_PATH = FOLDER_SEPARATOR + LOCAL_FOLDER_NAME;

	public static final String APP_ROOT_FOLDER_NAME = "My playlists";
	public static final String APP_ROOT_FOLDER_ID_ALIAS = "app_root_folder_id";
	public static final String APP_ROOT_FOLDER_PATH = FOLDER_SEPARATOR + APP_ROOT_FOLDER_NAME;

	public static final String LIBRARY_CATEGORIES_FOLDER_NAME = "Categories";
	public static final String LIBRARY_CATEGORIES_FOLDER_ID_ALIAS = "categories";
	public static final String LIBRARY_CATEGORIES_FOLDER_PATH = FOLDER_SEPARATOR + LIBRARY_CATEGORIES_FOLDER_NAME;

	public static final String DISCOVERY_FOLDER_ID_ALIAS = "discovery";

	public static final String DISCOVERY_GENRES_FOLDER_NAME = "Genres";
	public static final String DISCOVERY_GENRES_FOLDER_ID_ALIAS = "genres";
	/**
	 * Category children nest under the categories path, e.g. "/Categories" + "/" + "Genres" gives
	 * "/Categories/Genres".
	 */
	public static final String DISCOVERY_GENRES_FOLDER_PATH = LIBRARY_CATEGORIES_FOLDER_PATH + FOLDER_SEPARATOR + DISCOVERY_GENRES_FOLDER_NAME;

	public static final String DISCOVERY_TOP_PLAYLISTS_FOLDER_NAME = "Top playlists";
	public static final String DISCOVERY_TOP_PLAYLISTS_FOLDER_ID_ALIAS = "trendings";
	public static final String DISCOVERY_TOP_PLAYLISTS_FOLDER_PATH = LIBRARY_CATEGORIES_FOLDER_PATH + FOLDER_SEPARATOR + DISCOVERY_TOP_PLAYLISTS_FOLDER_NAME;

	public static final String DISCOVERY_MOODS_FOLDER_NAME = "Moods";
	public static final String DISCOVERY_MOODS_FOLDER_ID_ALIAS = "moods";

	public static final String DISCOVERY_RADIO_FOLDER_NAME = "Radio";
	public static final String DISCOVERY_RADIO_FOLDER_ID_ALIAS = "radio";
	public static final String DISCOVERY_RADIO_FOLDER_FOLDER_PATH = LIBRARY_CATEGORIES_FOLDER_PATH + FOLDER_SEPARATOR + DISCOVERY_RADIO_FOLDER_NAME;

	public static final String DISCOVERY_TOP_ARTISTS_FOLDER_NAME = "top_artists";
	public static final String DISCOVERY_TOP_ARTISTS_FOLDER_ID_ALIAS = "top_artists";

	public static final String DISCOVERY_TOP_ALBUMS_FOLDER_NAME = "top_albums";
	public static final String DISCOVERY_TOP_ALBUMS_FOLDER_ID_ALIAS = "top_albums";

	public static final String DISCOVERY_TOP_HITS_FOLDER_NAME = "top_hits";
	public static final String DISCOVERY_TOP_HITS_FOLDER_ID_ALIAS = "top_hits";

	/**
	 * Used by fromDzGenres as the parent id of genres for which DiscoveryUtils reports a matching
	 * playo id.
	 */
	public static final String DEEPER_RADIO_PLAYO_EQUIVALENT_ALIAS = "playo_similar";

	public static final String DEEZER_ARTISTS_FOLDER_NAME = "Artists";
	public static final String DEEZER_ARTISTS_FOLDER_ID_ALIAS = "search_artists";
	public static final String DEEZER_ARTISTS_FOLDER_PATH = LIBRARY_CATEGORIES_FOLDER_PATH + FOLDER_SEPARATOR + DEEZER_ARTISTS_FOLDER_NAME;

	public static final String DEEZER_ALBUMS_FOLDER_NAME = "Albums";
	public static final String DEEZER_ALBUMS_FOLDER_ID_ALIAS = "search_albums";
	public static final String DEEZER_ALBUMS_FOLDER_PATH = LIBRARY_CATEGORIES_FOLDER_PATH + FOLDER_SEPARATOR + DEEZER_ALBUMS_FOLDER_NAME;

	public static final String DEEZER_PLAYLIST_FOLDER_NAME = "Playlists";
	public static final String DEEZER_PLAYLIST_FOLDER_ID_ALIAS = "search_playlists";

	public static final String LOCAL_SEARCH_ALBUMS_ID_ALIAS = "local_search_albums";
	public static final String LOCAL_SEARCH_ARTISTS_ID_ALIAS = "local_search_artists";
	public static final String LOCAL_SEARCH_PLAYLISTS_ID_ALIAS = "local_search_playlists";

	/**
	 * Prefix marking content that belongs to local files rather than the cloud or the catalog.
	 */
	public static final String LOCAL_CONTENT_PREFIX = "local_";

	@Deprecated
	public static final String SHARED_WITH_ME_FOLDER_ID = "ggFKXjP8";

	/**
	 * Folder type codes returned by getTopFolderType and getFolderType; FOLDER_TYPE_UNKNOWN (-1)
	 * means the id matched no alias or pattern.
	 */
	public static final int FOLDER_TYPE_TOP = 0;
	public static final int FOLDER_TYPE_USER_ROOT = 1;
	public static final int FOLDER_TYPE_SHARED_WITH_ME = 2;

	public static final int FOLDER_TYPE_USER = 3;
	public static final int FOLDER_TYPE_SHARED = 4;

	public static final int FOLDER_TYPE_IN_SHARED = 5;
	public static final int FOLDER_TYPE_APP_ROOT = 6;
	public static final int FOLDER_TYPE_MY_DEVICE = 7;
	public static final int FOLDER_TYPE_SEARCH = 8;

	public static final int FOLDER_TYPE_LIBRARY_CATEGORIES = 9;
	public static final int FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS = 10;
	public static final int FOLDER_TYPE_DISCOVERY_GENRES = 11;
	public static final int FOLDER_TYPE_DISCOVERY_MOODS = 12;
	public static final int FOLDER_TYPE_VIRTUAL_PLAYLIST = 13;
	public static final int FOLDER_TYPE_CLOUD_CATEGORY = 14;
	public static final int FOLDER_TYPE_CLOUD_PLAYLIST = 15;
	public static final int FOLDER_TYPE_DISCOVERY_TOP_HITS = 16;
	public static final int FOLDER_TYPE_LOCAL_FOLDER = 17;
	public static final int FOLDER_TYPE_DEEZER_ALBUMS = 18;
	public static final int FOLDER_TYPE_DEEZER_ARTISTS = 19;
	public static final int FOLDER_TYPE_DEEZER_PLAYLISTS = 20;
	public static final int FOLDER_TYPE_DISCOVERY_TOP_ARTISTS = 21;
	public static final int FOLDER_TYPE_DISCOVERY_TOP_ALBUMS = 22;
	public static final int FOLDER_TYPE_DISCOVERY_TOP_RADIO = 23;
	public static final int FOLDER_TYPE_DEEZER_RADIOS = 24;
	public static final int FOLDER_TYPE_HISTORY = 25;

	public static final int FOLDER_TYPE_UNKNOWN = -1;

	//Structure
	private String name = null;
	/**
	 * Source id of the parent node; for catalog items it may be a virtual alias such as
	 * DEEZER_ALBUMS_FOLDER_ID_ALIAS instead of a real folder id.
	 */
	private String parentId = null;
	/**
	 * Slash-joined display path built from the parent path plus this folder's name; it stays null
	 * for albums whose parent path is empty and for folders made by fromLocalFile.
	 */
	private String path = null;
	private Date modified = null;
	private String access = "private";
	/**
	 * Normally a child count, but catalog converters reuse it: artists store their album count,
	 * track-less albums store a release year above 1900, and genre folders store their radio
	 * count.
	 */
	private int numChildren = 0;
	private int numFiles = 0;
	private String ownerId = null;
	private String permissions = "read";
	private boolean passwordProtected = false;
	private String folderLink = null;
	/**
	 * The catalog converters set "normal" for playlists, genres and radios and "temporary" for raw
	 * artists and albums; the search wrappers switch albums and artists back to "normal".
	 */
	private String status = "normal";
	private boolean hasMembers = false;
	private String userPermissions = "owner";

	//Local
	private int viewMode = 0;

	private long lastSynchronized = 0;
	/**
	 * Any non-zero value makes isFavourite return true.
	 */
	private int downloadStatus = 0; // 0 - default

	private long subFolderSynchronized = 0;
	private long subFilesSynchronized = 0;

	private long position = 0;

	/**
	 * Search tags; being transient they are skipped by Java serialization, so a deserialized
	 * folder has null strings and category 0.
	 */
	public transient String globalRequestUuid;
	public transient int globalCategory;
	public transient String globalQuery;

	public CloudFolder() {
		super();
	}

	/**
	 * Maps every metadata field of an SDK folder onto a new instance; local sync and view fields
	 * stay at their defaults. The two counts are narrowed with an int cast, so a count above
	 * Integer.MAX_VALUE would wrap.
	 */
	public static CloudFolder fromSdkFolder(Sdk4Folder folder) {
		CloudFolder cloudFolder = new CloudFolder();
		cloudFolder.setSourceId(folder.getId());
		cloudFolder.name = folder.getName();
		cloudFolder.parentId = folder.getParentId();
		cloudFolder.path = folder.getPath();
		cloudFolder.modified = folder.getModified();
		cloudFolder.access = folder.getAccess();
		cloudFolder.numChildren = (int)folder.getNumChildren();
		cloudFolder.numFiles = (int)folder.getNumFiles();
		cloudFolder.ownerId = folder.getOwnerId();
		cloudFolder.permissions = folder.getPermissions();
		cloudFolder.passwordProtected = folder.isPasswordProtected();
		cloudFolder.folderLink = folder.getFolderLink();
		cloudFolder.status = folder.getStatus();
		cloudFolder.hasMembers = folder.isHasMembers();
		cloudFolder.userPermissions = folder.getUserPermissions();
		return cloudFolder;
	}

	/**
	 * Full constructor used by copy; id, type and shortUrl go to CloudObject, the rest are stored
	 * as given without checks.
	 */
	public CloudFolder(String id, int type, String shortUrl, String name, String parentId, String path, Date modified, String access, int numChildren, int numFiles, String ownerId, String permissions, boolean passwordProtected, String folderLink, String status, boolean hasMembers, String userPermissions) {
		super( id, type, shortUrl );
		this.name = name;
		this.parentId = parentId;
		this.path = path;
		this.modified = modified;
		this.access = access;
		this.numChildren = numChildren;
		this.numFiles = numFiles;
		this.ownerId = ownerId;
		this.permissions = permissions;
		this.passwordProtected = passwordProtected;
		this.folderLink = folderLink;
		this.status = status;
		this.hasMembers = hasMembers;
		this.userPermissions = userPermissions;
	}

	/**
	 * Rebuilds the folder through the full constructor, passing the CloudObject state values as
	 * its type and short-url arguments, then copies the six local fields by hand. The transient
	 * search tags are not copied, so the copy starts with null uuid and query and category 0;
	 * callers such as fromLocalPlaylistAsSearch set them afterwards.
	 */
	public CloudFolder copy() {
		CloudFolder copy = new CloudFolder( getSourceId(), getState(), getStateExtra(), getName(), getParentId(),
				getPath(), getModified(), getAccess(), getNumChildren(), getNumFiles(), getOwnerId(), getPermissions(),
				passwordProtected, getFolderLink(), getStatus(), hasMembers(), getUserPermissions() );

		copy.viewMode = viewMode;
		copy.lastSynchronized = lastSynchronized;
		copy.subFolderSynchronized = subFolderSynchronized;
		copy.subFilesSynchronized = subFilesSynchronized;
		copy.position = position;
		copy.downloadStatus = downloadStatus;
		return copy;
	}

	public static List<CloudFolder> fromSdkFolders( Sdk4Folder[] folders ) {
		// Presizes the list to the array length and keeps input order; a null array throws
		// NullPointerException.
		List<CloudFolder> result = new ArrayList<>( folders.length );
		for ( Sdk4Folder folder : folders ) {
			result.add( fromSdkFolder( folder ) );
		}
		return result;
	}

	// Getters

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId( String parentId ) {
		this.parentId = parentId;
	}

	public String getPath() {
		return path;
	}

	public void setPath( String path ) {
		this.path = path;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified( Date modified ) {
		this.modified = modified;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess( String access ) {
		this.access = access;
	}

	public int getNumChildren() {
		return numChildren;
	}

	public int getNumFiles() {
		return numFiles;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getPermissions() {
		return permissions;
	}

	public boolean isPasswordProtected() {
		return passwordProtected;
	}

	public String getFolderLink() {
		return folderLink;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus( String status ) {
		this.status = status;
	}

	public boolean hasMembers() {
		return hasMembers;
	}

	public String getUserPermissions() {
		return userPermissions;
	}

	/**
	 * Resolves only the fixed roots and catalog search roots by exact string match, in a fixed
	 * order where the first match wins. sourceId must not be null, since intern() is called on it
	 * before any check. User-root and app-root checks read ids from UserUtils at call time, so
	 * their result depends on the signed-in user.
	 */
	public static int getTopFolderType( String sourceId ) {
		sourceId = sourceId.intern();
		if ( isTop( sourceId ) ) {
			return FOLDER_TYPE_TOP;
		}
		if ( isMyDeviceRoot( sourceId ) ) {
			return FOLDER_TYPE_MY_DEVICE;
		}
		if ( isSearchRoot( sourceId ) ) {
			return FOLDER_TYPE_SEARCH;
		}
		if ( isHistoryRoot( sourceId ) ) {
			return FOLDER_TYPE_HISTORY;
		}
		if ( isLibraryCategoriesRoot( sourceId ) ) {
			return FOLDER_TYPE_LIBRARY_CATEGORIES;
		}
		if ( isDiscoveryGenresRoot( sourceId ) ) {
			return FOLDER_TYPE_DISCOVERY_GENRES;
		}
		if ( isDiscoveryTopPlaylistsRoot( sourceId ) ) {
			return FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS;
		}
		if ( isDiscoveryMoodsRoot( sourceId ) ) {
			return FOLDER_TYPE_DISCOVERY_MOODS;
		}
		if ( isDiscoveryTopHitsRoot( sourceId ) ) {
			return FOLDER_TYPE_DISCOVERY_TOP_HITS;
		}
		if ( isDiscoveryTopArtistsRoot( sourceId ) ) {
			return FOLDER_TYPE_DISCOVERY_TOP_ARTISTS;
		}
		if ( isDiscoveryTopAlbumsRoot( sourceId ) ) {
			return FOLDER_TYPE_DISCOVERY_TOP_ALBUMS;
		}
		if ( isDiscoveryRadioRoot( sourceId ) ) {
			return FOLDER_TYPE_DISCOVERY_TOP_RADIO;
		}
		if ( isAppRoot( sourceId ) ) {
			return FOLDER_TYPE_APP_ROOT;
		}
		if ( isUserRoot( sourceId ) ) {
			return FOLDER_TYPE_USER_ROOT;
		}
		if ( isDeezerAlbumsRoot( sourceId ) ) {
			return FOLDER_TYPE_DEEZER_ALBUMS;
		}
		if ( isDeezerArtistsRoot( sourceId ) ) {
			return FOLDER_TYPE_DEEZER_ARTISTS;
		}
		if ( isDeezerPlaylistsRoot( sourceId ) ) {
			return FOLDER_TYPE_DEEZER_PLAYLISTS;
		}
		return FOLDER_TYPE_UNKNOWN;
	}

	/**
	 * Falls back to pattern checks only when no root alias matched, so an exact alias always wins;
	 * the pattern checks also run in order, which matters if an id could satisfy two of them. Ids
	 * that match nothing return FOLDER_TYPE_UNKNOWN.
	 */
	public static int getFolderType( String sourceId ) {
		int folderType = getTopFolderType( sourceId );
		if ( folderType == FOLDER_TYPE_UNKNOWN ) {
			if ( isVirtualSourceId( sourceId ) ) {
				folderType = FOLDER_TYPE_VIRTUAL_PLAYLIST;
			} else if ( isCloudPlaylistSourceId( sourceId ) ) {
				folderType = FOLDER_TYPE_CLOUD_PLAYLIST;
			} else if ( isCloudCategorySourceId( sourceId ) ) {
				folderType = FOLDER_TYPE_CLOUD_CATEGORY;
			} else if ( isLocalSourceId( sourceId ) ) {
				folderType = FOLDER_TYPE_LOCAL_FOLDER;
			} else if ( isDeezerArtistsSourceId( sourceId ) ) {
				folderType = FOLDER_TYPE_DEEZER_ARTISTS;
			} else if ( isDeezerAlbumsSourceId( sourceId ) ) {
				folderType = FOLDER_TYPE_DEEZER_ALBUMS;
			} else if ( isDeezerPlaylistsSourceId( sourceId ) ) {
				folderType = FOLDER_TYPE_DEEZER_PLAYLISTS;
			} else if ( isDeezerRadioSourceId( sourceId ) ) {
				folderType = FOLDER_TYPE_DEEZER_RADIOS;
			} else if ( isDeezerTopRadioSourceId( sourceId ) ) {
				folderType = FOLDER_TYPE_DISCOVERY_TOP_RADIO;
			}
		}
		return folderType;
	}

	public static boolean isFolder( String sourceId ) {
		// True for any id that getFolderType classifies, including virtual roots and catalog
		// items.
		return getFolderType( sourceId ) != FOLDER_TYPE_UNKNOWN;
	}

	public static boolean isDiscovery( String sourceId ) {
		// DiscoveryUtils returns -1 for ids outside any discovery category.
		return DiscoveryUtils.getDiscoveryCategoryType( sourceId ) != -1;
	}

	public static boolean isTop( String sourceId ) {
		return StringUtils.equals( sourceId, TOP_FOLDER_ID_ALIAS );
	}

	public static boolean isUserRoot( String sourceId ) {
		return StringUtils.equals( sourceId, UserUtils.getUserRootFolderId() );
	}

	public static boolean isMyDeviceRoot( String sourceId ) {
		return StringUtils.equals( sourceId, LOCAL_FOLDER_ID_ALIAS );
	}

	public static boolean isSearchRoot( String sourceId ) {
		return StringUtils.equals( sourceId, SEARCH_FOLDER_ID_ALIAS );
	}

	public static boolean isLibraryCategoriesRoot( String sourceId ) {
		return StringUtils.equals( sourceId, LIBRARY_CATEGORIES_FOLDER_ID_ALIAS );
	}

	public static boolean isDiscoveryGenresRoot( String sourceId ) {
		return StringUtils.equals( sourceId, DISCOVERY_GENRES_FOLDER_ID_ALIAS );
	}

	public static boolean isDiscoveryTopPlaylistsRoot( String sourceId ) {
		return StringUtils.equals( sourceId, DISCOVERY_TOP_PLAYLISTS_FOLDER_ID_ALIAS );
	}

	public static boolean isDiscoveryMoodsRoot( String sourceId ) {
		return StringUtils.equals( sourceId, DISCOVERY_MOODS_FOLDER_ID_ALIAS );
	}

	public static boolean isDiscoveryTopArtistsRoot( String sourceId ) {
		return StringUtils.equals( sourceId, DISCOVERY_TOP_ARTISTS_FOLDER_ID_ALIAS );
	}

	public static boolean isDiscoveryTopAlbumsRoot( String sourceId ) {
		return StringUtils.equals( sourceId, DISCOVERY_TOP_ALBUMS_FOLDER_ID_ALIAS );
	}

	public static boolean isDiscoveryRadioRoot( String sourceId ) {
		return StringUtils.equals( sourceId, DISCOVERY_RADIO_FOLDER_ID_ALIAS );
	}

	public static boolean isDiscoveryTopHitsRoot( String sourceId ) {
		return StringUtils.equals( sourceId, DISCOVERY_TOP_HITS_FOLDER_ID_ALIAS );
	}

	public static boolean isAppRoot( String sourceId ) {
		// Matches either the fixed alias or the user's playlists folder id supplied by UserUtils,
		// so both ids resolve to FOLDER_TYPE_APP_ROOT.
		return StringUtils.equals( sourceId, APP_ROOT_FOLDER_ID_ALIAS ) || StringUtils.equals( sourceId, UserUtils.getUserPlaylistsFolderId() );
	}

	public static boolean isRoot( String sourceId ) {
		// True for the account top node, the user's root folder or the app root.
		return isTop( sourceId ) || isUserRoot( sourceId ) || isAppRoot( sourceId );
	}

	public static boolean isDeezerAlbumsRoot( String sourceId ) {
		return StringUtils.equals( sourceId, DEEZER_ALBUMS_FOLDER_ID_ALIAS );
	}

	public static boolean isDeezerArtistsRoot( String sourceId ) {
		return StringUtils.equals( sourceId, DEEZER_ARTISTS_FOLDER_ID_ALIAS );
	}

	public static boolean isDeezerPlaylistsRoot( String sourceId ) {
		return StringUtils.equals( sourceId, DEEZER_PLAYLIST_FOLDER_ID_ALIAS );
	}

	public static boolean isHistoryRoot( String sourceId ) {
		// The history root uses a literal id that also serves as its path in createHistoryFolder.
		return StringUtils.equals( sourceId, "parent_history" );
	}

	/**
	 * The display name comes from FileInfoUtils applied to the path; the helpers below supply a
	 * root alias as parentId and a path built from the constants.
	 */
	public static CloudFolder createFolder( String parentId, String id, String path ) {
		CloudFolder cloudFolder = new CloudFolder();
		cloudFolder.setParentId( parentId );
		cloudFolder.setSourceId( id );
		cloudFolder.setName( FileInfoUtils.getParentFolderName( path ) );
		cloudFolder.setPath( path );
		return cloudFolder;
	}

	// Instance of root CloudFolder.
	public static CloudFolder createTopFolder() {
		// The top node is the only one created with a null parent and the bare separator as its
		// path.
		CloudFolder cloudFolder = new CloudFolder();
		cloudFolder.setSourceId( TOP_FOLDER_ID_ALIAS );
		cloudFolder.setName( TOP_FOLDER_NAME );
		cloudFolder.setParentId( null );
		cloudFolder.setPath( TOP_FOLDER_PATH );
		return cloudFolder;
	}

	public static CloudFolder createAppRootFolder() {
		return createFolder( TOP_FOLDER_ID_ALIAS, APP_ROOT_FOLDER_ID_ALIAS, APP_ROOT_FOLDER_PATH );
	}

	public static CloudFolder createMyDeviceFolder() {
		return createFolder( TOP_FOLDER_ID_ALIAS, LOCAL_FOLDER_ID_ALIAS, LOCAL_FOLDER_PATH );
	}

	public static CloudFolder createSearchFolder() {
		return createFolder( TOP_FOLDER_ID_ALIAS, SEARCH_FOLDER_ID_ALIAS, SEARCH_FOLDER_PATH );
	}

	public static CloudFolder createCategoriesFolder() {
		return createFolder( TOP_FOLDER_ID_ALIAS, LIBRARY_CATEGORIES_FOLDER_ID_ALIAS, LIBRARY_CATEGORIES_FOLDER_PATH );
	}

	/**
	 * Genres sit under the categories node, with path "/Categories/Genres".
	 */
	public static CloudFolder createGanresFolder() {
		return createFolder( LIBRARY_CATEGORIES_FOLDER_ID_ALIAS, DISCOVERY_GENRES_FOLDER_ID_ALIAS, DISCOVERY_GENRES_FOLDER_PATH );
	}

	public static CloudFolder createTopPlaylistsFolder() {
		return createFolder( LIBRARY_CATEGORIES_FOLDER_ID_ALIAS, DISCOVERY_TOP_PLAYLISTS_FOLDER_ID_ALIAS, DISCOVERY_TOP_PLAYLISTS_FOLDER_PATH );
	}

	public static CloudFolder createMoodsFolder() {
		// Moods, top artists, albums and hits have no path constant, so the path is assembled
		// inline, e.g. "/Categories/top_artists".
		return createFolder( LIBRARY_CATEGORIES_FOLDER_ID_ALIAS, DISCOVERY_MOODS_FOLDER_ID_ALIAS, LIBRARY_CATEGORIES_FOLDER_PATH + FOLDER_SEPARATOR + DISCOVERY_MOODS_FOLDER_NAME );
	}

	public static CloudFolder createTopArtistsFolder() {
		return createFolder( LIBRARY_CATEGORIES_FOLDER_ID_ALIAS, DISCOVERY_TOP_ARTISTS_FOLDER_ID_ALIAS, LIBRARY_CATEGORIES_FOLDER_PATH + FOLDER_SEPARATOR + DISCOVERY_TOP_ARTISTS_FOLDER_NAME );
	}

	public static CloudFolder createTopAlbumsFolder() {
		return createFolder( LIBRARY_CATEGORIES_FOLDER_ID_ALIAS, DISCOVERY_TOP_ALBUMS_FOLDER_ID_ALIAS, LIBRARY_CATEGORIES_FOLDER_PATH + FOLDER_SEPARATOR + DISCOVERY_TOP_ALBUMS_FOLDER_NAME );
	}

	public static CloudFolder createTopHitsFolder() {
		return createFolder( LIBRARY_CATEGORIES_FOLDER_ID_ALIAS, DISCOVERY_TOP_HITS_FOLDER_ID_ALIAS, LIBRARY_CATEGORIES_FOLDER_PATH + FOLDER_SEPARATOR + DISCOVERY_TOP_HITS_FOLDER_NAME );
	}

	public static CloudFolder createRadioFolder() {
		return createFolder( LIBRARY_CATEGORIES_FOLDER_ID_ALIAS, DISCOVERY_RADIO_FOLDER_ID_ALIAS, DISCOVERY_RADIO_FOLDER_FOLDER_PATH );
	}

	public static CloudFolder createHistoryFolder() {
		return createFolder( TOP_FOLDER_ID_ALIAS, "parent_history", "parent_history" );
	}

	//Local
	public void setViewMode( int viewMode ) {
		this.viewMode = viewMode;
	}

	public int getViewMode() {
		return viewMode;
	}

	public boolean isFavourite() {
		return getDownloadStatus() != 0;
	}

	public boolean isLocalFolder() {
		return LocalFileUtils.isLocalFileId( getSourceId() );
	}

	public boolean isExistOnLocal() {
		// Requires a non-empty path and checks the file system through the path Helpers maps it
		// to, so a folder without a path never counts as present.
		return !StringUtils.isEmpty( path ) && ( new File( Helpers.getLocalPath( path ) ) ).exists();
	}

	/**
	 * Local folders already hold a device path and return it unchanged; other folders map their
	 * path through Helpers, or return null when it is empty.
	 */
	public String getLocalPath() {
		if ( isLocalFolder() ) {
			return getPath();
		}
		return StringUtils.isEmpty( path ) ? null : Helpers.getLocalFilePath( path );
	}

	public void setOwnerId( String ownerId ) {
		this.ownerId = ownerId;
	}

	public void setPermissions( String permissions ) {
		this.permissions = permissions;
	}

	public void setPasswordProtected( boolean passwordProtected ) {
		this.passwordProtected = passwordProtected;
	}

	public void setFolderLink( String folderLink ) {
		this.folderLink = folderLink;
	}

	public void setHasMembers( boolean hasMembers ) {
		this.hasMembers = hasMembers;
	}

	public void setUserPermissions( String userPermissions ) {
		this.userPermissions = userPermissions;
	}

	public void setDownloadStatus( int downloadStatus ) {
		this.downloadStatus = downloadStatus;
	}

	public long getLastSynchronized() {
		return lastSynchronized;
	}

	public void setLastSynchronized( long lastSynchronized ) {
		this.lastSynchronized = lastSynchronized;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public long getSubFoldersSynchronized() {
		return subFolderSynchronized;
	}

	public void setSubFolderSynchronized( long subFolderSynchronized ) {
		this.subFolderSynchronized = subFolderSynchronized;
	}

	public long getSubFilesSynchronized() {
		return subFilesSynchronized;
	}

	public void setSubFilesSynchronized( long subFilesSynchronized ) {
		this.subFilesSynchronized = subFilesSynchronized;
	}

	public void setNumFiles( int numFiles ) {
		this.numFiles = numFiles;
	}

	public void setNumChildren( int numChildren ) {
		this.numChildren = numChildren;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition( long position ) {
		this.position = position;
	}

	public String getGlobalRequestUuid() {
		return globalRequestUuid;
	}

	public void setGlobalRequestUuid( final String globalRequestUuid ) {
		this.globalRequestUuid = globalRequestUuid;
	}

	public int getGlobalCategory() {
		return globalCategory;
	}

	public void setGlobalCategory( int globalCategory ) {
		this.globalCategory = globalCategory;
	}

	public String getGlobalQuery() {
		return globalQuery;
	}

	public void setGlobalQuery( String globalQuery ) {
		this.globalQuery = globalQuery;
	}

	/**
	 * A folder counts as a search result only when it carries a request uuid, its source id is a
	 * catalog or local-search id, and its parent is neither the top-artists nor the top-albums
	 * root; those two parents exclude discovery listings that reuse the search builders.
	 */
	public boolean isFromSearch() {
		return !StringUtils.isEmpty( globalRequestUuid ) &&
				( CloudObject.isDeezerSourceId( getSourceId() ) || CloudObject.isLocalSearchSourceId( getSourceId() ) ) &&
				!isDiscoveryTopArtistsRoot( getParentId() ) && !isDiscoveryTopAlbumsRoot( getParentId() );
	}

	// Deezer
	public static ArrayList<CloudFolder> fromDzAlbumsForSearch( Albums albums, String query ) {
		// Uses DEEZER_ALBUMS_FOLDER_PATH as the parent path and DEEZER_ALBUMS_FOLDER_ID_ALIAS as
		// the parent id, and tags each album with the DEEZER_ALBUMS category.
		return fromDzAlbumsForSearch( albums, query, null, null );
	}

	/**
	 * When parentId names a folder that FolderProcessor can load, its path replaces the default
	 * albums path, so results nest under that folder; otherwise they go under
	 * "/Categories/Albums".
	 */
	public static ArrayList<CloudFolder> fromDzAlbumsForSearch( Albums albums, String query, String parentId, final ZalneLiaCategorySearch searchType ) {
		String parentPath = DEEZER_ALBUMS_FOLDER_PATH;

		if ( !StringUtils.isEmpty( parentId ) ) {
			CloudFolder cloudFolder = FolderProcessor.getCloudFolder( parentId );
			if ( cloudFolder != null ) {
				parentPath = cloudFolder.getPath();
			}
		}

		ArrayList<CloudFolder> folders = new ArrayList<CloudFolder>( albums.data.size() );
		for ( Album album : albums.data ) {
			folders.add( fromAlbumForSearch( album, query, parentId, parentPath, searchType ) );
		}
		return folders;
	}

	/**
	 * Unlike the search variant, a parent that resolves but has a null path yields an empty list
	 * rather than folders with broken paths. With an empty parentId the default albums path is
	 * used, and fromAlbum then substitutes the albums alias as parent id.
	 */
	public static List<CloudFolder> fromDzAlbums( Albums albums, String parentId, boolean isFromSearch ) {
		String parentPath = DEEZER_ALBUMS_FOLDER_PATH;

		if ( !StringUtils.isEmpty( parentId ) ) {
			CloudFolder cloudFolder = FolderProcessor.getCloudFolder( parentId, isFromSearch, false );
			if ( cloudFolder != null ) {
				parentPath = cloudFolder.getPath();
			}
		}

		if ( parentPath != null ) {
			List<CloudFolder> folders = new ArrayList<CloudFolder>( albums.data.size() );
			for ( Album album : albums.data ) {
				folders.add( fromAlbum( album, parentId, isFromSearch, parentPath ) );
			}
			return folders;
		}

		return new ArrayList<>();
	}

	/**
	 * Artists whose album count is zero are dropped, so the result can be shorter than
	 * artists.data.
	 */
	public static ArrayList<CloudFolder> fromDzArtists( Artists artists, String query ) {
		ArrayList<CloudFolder> folders = new ArrayList<CloudFolder>( artists.data.size() );
		for ( Artist artist : artists.data ) {
			CloudFolder folder = fromArtistSearch( artist, query, DEEZER_ARTISTS_FOLDER_ID_ALIAS, DEEZER_ARTISTS_FOLDER_PATH );
			if ( folder.getNumChildren() > 0 ) {
				folders.add( folder );
			}
		}
		return folders;
	}

	public static ArrayList<CloudFolder> fromDzPlaylistsForSearch( Playlists playlists, String query ) {
		ArrayList<CloudFolder> folders = new ArrayList<CloudFolder>( playlists.data.size() );
		for ( Playlist playlist : playlists.data ) {
			folders.add( fromPlaylist( playlist, query ) );
		}
		return folders;
	}

	/**
	 * Builds each playlist with an empty query, then clears the search tags that fromPlaylist sets
	 * and moves it under the top-playlists root, e.g. path "/Categories/Top playlists/<title>".
	 */
	public static ArrayList<CloudFolder> fromTopPlaylists( Playlists playlists ) {
		ArrayList<CloudFolder> folders = new ArrayList<CloudFolder>( playlists.data.size() );
		for ( Playlist playlist : playlists.data ) {
			CloudFolder folder = fromPlaylist( playlist, "" );
			folder.resetGlobalRequestParams();
			folder.setParentId( DISCOVERY_TOP_PLAYLISTS_FOLDER_ID_ALIAS );
			folder.setPath( DISCOVERY_TOP_PLAYLISTS_FOLDER_PATH + FOLDER_SEPARATOR + folder.getName() );
			folders.add( folder );
		}
		return folders;
	}

	/**
	 * Overwrites the radio source id from fromRadioData with the one from
	 * createDeezerTopRadioSourceId, and clears search tags so these entries do not look like
	 * search results.
	 */
	public static ArrayList<CloudFolder> fromTopRadios( Radios radios ) {
		ArrayList<CloudFolder> folders = new ArrayList<CloudFolder>( radios.data.size() );
		for ( RadioData radioData : radios.data ) {
			CloudFolder folder = fromRadioData( radioData );
			folder.setSourceId( createDeezerTopRadioSourceId( radioData.id ) );
			folder.resetGlobalRequestParams();
			folder.setPath( DISCOVERY_RADIO_FOLDER_FOLDER_PATH + FOLDER_SEPARATOR + folder.getName() );
			folders.add( folder );
		}
		return folders;
	}

	/**
	 * Search tags set by fromPlaylist are kept only when isFromSearch is true. The parentId passed
	 * in is stored as is, even when empty, while the path falls back to the top-playlists path; a
	 * resolved parent with a null path gives an empty list.
	 */
	public static List<CloudFolder> fromDzPlaylists( Playlists playlists, String parentId, boolean isFromSearch ) {
		String parentPath = DISCOVERY_TOP_PLAYLISTS_FOLDER_PATH;
		if ( !StringUtils.isEmpty( parentId ) ) {
			CloudFolder cloudFolder = FolderProcessor.getCloudFolder( parentId, isFromSearch, false );
			if ( cloudFolder != null ) {
				parentPath = cloudFolder.getPath();
			}
		}

		if ( parentPath != null ) {
			List<CloudFolder> folders = new ArrayList<CloudFolder>( playlists.data.size() );
			for ( Playlist playlist : playlists.data ) {
				CloudFolder folder = fromPlaylist( playlist, "" );
				if ( !isFromSearch ) {
					folder.resetGlobalRequestParams();
				}
				folder.setParentId( parentId );
				folder.setPath( parentPath + FOLDER_SEPARATOR + folder.getName() );
				folders.add( folder );
			}
			return folders;
		}
		return new ArrayList<>( 0 );
	}

	public static ArrayList<CloudFolder> fromDzGenres( Genres genres ) {
		ArrayList<CloudFolder> folders = new ArrayList<CloudFolder>( genres.data.size() );
		for ( GenreData genreData : genres.data ) {
			CloudFolder folder = fromGenreData( genreData );
			// Genres with a matching playo id get the playo alias as parent id, others the genres
			// root; the path is always under "/Categories/Genres".
			folder.setParentId( DiscoveryUtils.isDeezerIdWithPlayoExists( genreData.id ) ? DEEPER_RADIO_PLAYO_EQUIVALENT_ALIAS : DISCOVERY_GENRES_FOLDER_ID_ALIAS );
			folder.setPath( DISCOVERY_GENRES_FOLDER_PATH + FOLDER_SEPARATOR + folder.getName() );
			folders.add( folder );
		}
		return folders;
	}

	/**
	 * Flattens genres into their radios: the genre folder only supplies its name for the path,
	 * e.g. "/Categories/Genres/Rock/<radio>", and is not itself added. Each radio's parent is the
	 * cloud category of the genre's playo id when one exists, otherwise a radio source id built
	 * from the genre id.
	 */
	public static ArrayList<CloudFolder> parseGenres( Genres genres ) {
		ArrayList<CloudFolder> folders = new ArrayList<CloudFolder>( genres.data.size() );
		for ( GenreData genreData : genres.data ) {
			CloudFolder folderGenre = fromGenreData( genreData );
			for ( Playlist radio : genreData.radios ) {
				CloudFolder folder = fromPlaylist( radio, "" );
				folder.resetGlobalRequestParams();
				folder.setSourceId( createDeezerRadioSourceId( radio.id ) );
				folder.setPath( DISCOVERY_GENRES_FOLDER_PATH + FOLDER_SEPARATOR + folderGenre.getName() + FOLDER_SEPARATOR + folder.getName() );
				final String playoId = DiscoveryUtils.getPlayoIdByDeezerId( genreData.id );
				folder.setParentId( !StringUtils.isEmpty( playoId ) ? createCloudCategorySourceId( playoId ) : createDeezerRadioSourceId( "" + genreData.id ) );
				folders.add( folder );
			}
		}
		return folders;
	}

	/**
	 * Builds the base artist and then marks it as a search result with the artist search category
	 * and the query.
	 */
	public static CloudFolder fromArtistSearch( Artist artist, String query, String parentId, String parentPath ) {
		CloudFolder cloudFolder = fromArtist( artist, parentId, parentPath );
		cloudFolder.status = "normal";
		cloudFolder.globalQuery = query;
		cloudFolder.globalRequestUuid = DEEZER_ARTISTS_FOLDER_ID_ALIAS;
		cloudFolder.globalCategory = ZalneLiaCategorySearch.DEEZER_ARTISTS.ordinal();

		return cloudFolder;
	}

	/**
	 * The path is always built, so a null parentPath gives "null/<name>". The album count goes
	 * into numChildren, which fromDzArtists uses to drop artists without albums.
	 */
	public static CloudFolder fromArtist( Artist artist, String parentId, String parentPath ) {
		CloudFolder folder = new CloudFolder();
		folder.setSourceId( CloudObject.createDeezerArtistSourceId( artist.id ) );
		folder.name = artist.name;
		folder.parentId = parentId;
		folder.modified = new Date();
		folder.access = "public";
		folder.permissions = "read";
		folder.passwordProtected = false;
		folder.status = "temporary";
		folder.hasMembers = false;
		folder.numChildren = artist.nb_album;
		folder.path = parentPath + FOLDER_SEPARATOR + folder.name;

		folder.folderLink = !StringUtils.isEmpty( artist.picture_small ) && !artist.picture_small.contains( DEEZER_ARTIST_NO_COVER ) ? artist.picture_small : null;
		return folder;
	}

	private static CloudFolder fromAlbumForSearch( Album album, String query ) {
		return fromAlbumForSearch( album, query, null, null, null );
	}

	private static CloudFolder fromAlbumForSearch( Album album, String query, String parentId, String parentPath, final ZalneLiaCategorySearch searchType ) {

		// Passes isFromSearch=true so fromAlbum sets the albums uuid, which is then set again here
		// together with the query and the category; searchType overrides the default DEEZER_ALBUMS
		// category.
		CloudFolder cloudFolder = fromAlbum( album, parentId, true, parentPath );
		cloudFolder.status = "normal";
		cloudFolder.globalQuery = query;
		cloudFolder.globalRequestUuid = DEEZER_ALBUMS_FOLDER_ID_ALIAS;
		cloudFolder.globalCategory = searchType != null ? searchType.ordinal() : ZalneLiaCategorySearch.DEEZER_ALBUMS.ordinal();

		return cloudFolder;
	}

	private static CloudFolder fromAlbum( Album album, String parentId, boolean isFromSearch, String parentPath ) {
		CloudFolder folder = new CloudFolder();
		folder.setSourceId( CloudObject.createDeezerAlbumSourceId( album.id ) );
		folder.name = album.title;
		// An empty parentId falls back to the catalog albums alias, so every album has a parent
		// id.
		folder.parentId = StringUtils.isEmpty( parentId ) ? DEEZER_ALBUMS_FOLDER_ID_ALIAS : parentId;
		folder.modified = new Date();
		folder.access = "public";
		folder.permissions = "read";
		folder.passwordProtected = false;
		folder.status = "temporary";
		folder.hasMembers = false;
		folder.numFiles = album.nb_tracks;
		if ( !StringUtils.isEmpty( parentPath ) ) {
			folder.path = parentPath + FOLDER_SEPARATOR + folder.name;
		}

		// Albums without tracks keep their release year in numChildren
		int year = 0;
		// Only albums with no tracks and a release date containing "-" are parsed; e.g.
		// "1999-05-12" gives substring "1999", so numChildren becomes 1999, while an unparsable
		// prefix gives 0 and any value of 1900 or less also ends as 0.
		if ( album.nb_tracks == 0 && !StringUtils.isEmpty( album.release_date ) && album.release_date.contains( "-" ) ) {
			year = ConvertUtils.strToInt( album.release_date.substring( 0, album.release_date.indexOf( "-" ) ), 0 );
		}
		folder.numChildren = year > 1900 ? year : 0;
		// Non-search albums get a null uuid, which keeps isFromSearch false for them.
		folder.setGlobalRequestUuid( isFromSearch ? DEEZER_ALBUMS_FOLDER_ID_ALIAS : null );

		folder.folderLink = !StringUtils.isEmpty( album.cover_small ) &&
				!album.cover_small.contains( DEEZER_ALBUM_NO_COVER )
				? album.cover_small : null;

		return folder;
	}

	/**
	 * True only for a catalog album with no tracks whose numChildren holds a year, e.g. numFiles 0
	 * and numChildren 1999.
	 */
	public static boolean isAlbumsYearExists( final CloudFolder folder ) {
		return getFolderType( folder.getSourceId() ) == FOLDER_TYPE_DEEZER_ALBUMS
				&& folder.getNumFiles() == 0
				&& folder.getNumChildren() > 1900;
	}

	/**
	 * Returns the stored year or 0; this check looks only at the folder type and numChildren, not
	 * numFiles.
	 */
	public static int getAlbumsYearIfExists( final CloudFolder folder ) {
		return getFolderType( folder.getSourceId() ) == FOLDER_TYPE_DEEZER_ALBUMS && folder.getNumChildren() > 1900
				? folder.getNumChildren()
				: 0;
	}

	/**
	 * Every playlist starts under the playlists search alias with search tags set; callers that
	 * list non-search content overwrite the parent and path and clear the tags.
	 */
	private static CloudFolder fromPlaylist( Playlist playlist, String query ) {
		CloudFolder folder = new CloudFolder();
		folder.setSourceId( CloudObject.createDeezerPlaylistSourceId( playlist.id ) );
		folder.name = playlist.title;
		folder.parentId = DEEZER_PLAYLIST_FOLDER_ID_ALIAS;
		folder.modified = new Date();
		folder.access = "public";
		folder.permissions = "read";
		folder.passwordProtected = false;
		folder.status = "normal";
		folder.hasMembers = false;
		folder.numFiles = playlist.nb_tracks;

		folder.folderLink = !StringUtils.isEmpty( playlist.picture_small ) && !playlist.picture_small.contains( DEEZER_PLAYLIST_NO_COVER ) ? playlist.picture_small : null;
		folder.globalQuery = query;
		folder.globalRequestUuid = DEEZER_PLAYLIST_FOLDER_ID_ALIAS;
		folder.globalCategory = ZalneLiaCategorySearch.DEEZER_PLAYLISTS.ordinal();

		return folder;
	}

	/**
	 * The genre reuses the radio source-id scheme with its own id, and its child count is the
	 * number of radios, or 0 when that list is null.
	 */
	private static CloudFolder fromGenreData( GenreData genreData ) {
		CloudFolder folder = new CloudFolder();
		folder.setSourceId( CloudObject.createDeezerRadioSourceId( genreData.id ) );
		folder.name = genreData.title;
		folder.parentId = DEEZER_PLAYLIST_FOLDER_ID_ALIAS;
		folder.modified = new Date();
		folder.access = "public";
		folder.permissions = "read";
		folder.passwordProtected = false;
		folder.status = "normal";
		folder.hasMembers = false;
		folder.numChildren = genreData.radios != null ? genreData.radios.size() : 0;
		return folder;
	}

	/**
	 * Radios are placed under the discovery radio root with no children; fromTopRadios then
	 * replaces the source id.
	 */
	private static CloudFolder fromRadioData( RadioData genreData ) {
		CloudFolder folder = new CloudFolder();
		folder.setSourceId( CloudObject.createDeezerRadioSourceId( genreData.id ) );
		folder.name = genreData.title;
		folder.parentId = DISCOVERY_RADIO_FOLDER_ID_ALIAS;
		folder.modified = new Date();
		folder.access = "public";
		folder.permissions = "read";
		folder.passwordProtected = false;
		folder.status = "normal";
		folder.hasMembers = false;
		folder.numChildren = 0;

		folder.folderLink = !StringUtils.isEmpty( genreData.picture_small ) && !genreData.picture_small.contains( DEEZER_RADIO_NO_COVER ) ? genreData.picture_small : null;
		return folder;
	}

	// Local
	public static CloudFolder fromLocalFile( CloudFile file, String folderId ) {
		// An empty folderId falls back to the file's own parent id. The folder sits under the My
		// device alias; path, counts and search tags stay at their defaults.
		CloudFolder folder = new CloudFolder();
		folder.setSourceId( StringUtils.isEmpty( folderId ) ? file.getLocalFileParentId() : folderId );
		folder.name = file.getParentName();
		folder.parentId = LOCAL_FOLDER_ID_ALIAS;
		folder.modified = file.getModified();
		folder.access = "public";
		folder.permissions = "read";
		folder.passwordProtected = false;
		folder.status = "normal";
		return folder;
	}

	// Local search
	public static CloudFolder fromLocalSearch( CloudFile localFile, ZalneLiaCategorySearch category, String query ) {
		String name;
		String parentId;
		String globalRequestUuid;
		switch ( category ) {
			case DEEZER_ALBUMS:
				name = localFile.getId3().getAlbum();
				parentId = LOCAL_SEARCH_ALBUMS_ID_ALIAS;
				globalRequestUuid = DEEZER_ALBUMS_FOLDER_ID_ALIAS;
				break;
			case DEEZER_ARTISTS:
				name = localFile.getId3().getArtist();
				parentId = LOCAL_SEARCH_ARTISTS_ID_ALIAS;
				globalRequestUuid = DEEZER_ARTISTS_FOLDER_ID_ALIAS;
				break;
			default:
				throw new IllegalStateException( "Unknown category:" + category.name() );
		}
		// The source id joins the parent alias and the name's hash, e.g. "local_search_albums" +
		// "Abc".hashCode() gives "local_search_albums65602", so all files with the same album or
		// artist name map to one folder. A null id3 name throws NullPointerException here.
		CloudFolder folder = CloudFolder.fromLocalFile( localFile, parentId + name.hashCode() );

		folder.setName( name );
		folder.setParentId( parentId );
		folder.setModified( new Date() );
		folder.globalQuery = query;
		folder.globalRequestUuid = globalRequestUuid;
		folder.globalCategory = category.ordinal();

		return folder;
	}

	public static CloudFolder fromLocalPlaylistAsSearch( CloudFolder localPlaylist, String query ) {
		// Works on a copy so the stored local playlist keeps its own source id and parent; the
		// prefixed id keeps the search entry distinct from it.
		CloudFolder cloudFolder = localPlaylist.copy();
		cloudFolder.setSourceId( getSearchLocalPlaylistSourceId( localPlaylist.getSourceId() ) );
		cloudFolder.setParentId( LOCAL_SEARCH_PLAYLISTS_ID_ALIAS );
		cloudFolder.setModified( new Date() );
		cloudFolder.globalQuery = query;
		cloudFolder.globalRequestUuid = DEEZER_PLAYLIST_FOLDER_ID_ALIAS;
		cloudFolder.globalCategory = ZalneLiaCategorySearch.DEEZER_PLAYLISTS.ordinal();

		return cloudFolder;
	}

	public static String getSearchLocalPlaylistSourceId( String sourceId ) {
		// Prefixing is plain concatenation, so "abc" becomes "local_search_playlistsabc".
		return LOCAL_SEARCH_PLAYLISTS_ID_ALIAS + sourceId;
	}

	/**
	 * Category -1 differs from the default 0 of a new instance, so isSearchParamsEqual treats a
	 * reset folder and a never-tagged folder as different.
	 */
	public void resetGlobalRequestParams() {
		globalRequestUuid = null;
		globalQuery = null;
		globalCategory = -1;
	}

	public static boolean isDeezerSearchRootSourceId( final String sourceId ) {
		// Exact match on the three catalog search roots; switching on a null string throws
		// NullPointerException.
		switch ( sourceId ) {
			case DEEZER_PLAYLIST_FOLDER_ID_ALIAS:
			case DEEZER_ALBUMS_FOLDER_ID_ALIAS:
			case DEEZER_ARTISTS_FOLDER_ID_ALIAS:
				return true;
		}
		return false;
	}

	public CacheType getCacheType() {
		// The cache type is chosen by FileCache from the parent id and the source id together.
		return FileCache.getCacheType( getParentId(), getSourceId() );
	}

	/**
	 * Two folders match only if query, request uuid and category are all equal; StringUtils.equals
	 * compares the strings, including null values.
	 */
	public boolean isSearchParamsEqual( final CloudFolder folder ) {
		return StringUtils.equals( getGlobalQuery(), folder.getGlobalQuery() )
				&& StringUtils.equals( getGlobalRequestUuid(), folder.getGlobalRequestUuid() )
				&& getGlobalCategory() == folder.getGlobalCategory();
	}

	/**
	 * Album and artist folders fill numChildren from catalog data (a release year or an album
	 * count) rather than from real child folders.
	 */
	public static boolean hasZeroChildrenValues( final int folderType ) {
		return folderType == FOLDER_TYPE_DEEZER_ALBUMS
				|| folderType == FOLDER_TYPE_DEEZER_ARTISTS;
	}
}
