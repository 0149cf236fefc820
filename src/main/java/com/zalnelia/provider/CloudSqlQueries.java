/*
 * Holds the SQLite table definitions, view definitions and query strings for the provider's
 * database as static constants, plus three helpers that build column definitions and ALTER TABLE
 * statements. The tracks and playlists tables feed contents_tracks and contents_playlists, which
 * project files and folders onto one shared column list; contents stacks the two, and the history,
 * album, artist and search queries read from that shape. A parallel set of search tables and views
 * lives in the database attached as aux1, so ATTACH_MEMORY_DATABASE must run before any of them.
 * Many strings keep %s, %d or ? slots that callers fill by formatting and binding, in the order
 * the text lists them.
 */
package com.zalnelia.provider;

import com.zalnelia.provider.tables.HistoryTable;
import com.zalnelia.utils.StringUtils;

/**
 * Holds only static members, and the only input taken from the running system is
 * System.currentTimeMillis in MODIFIED_FOR_DEFAULT_CATEGORIES. Qualified references such as
 * CloudSqlQueries.GET_COMPLEX_TRACKS, used before their declaration, get the right text only
 * because the referenced strings are compile-time constants. If one of them were built by a method
 * call instead, the earlier field would read it as null during class initialisation and embed the
 * word null in its SQL.
 */
public class CloudSqlQueries {

	// Table & fields
	public static final String HISTORY_FIELDS = "_id INTEGER PRIMARY KEY,history_source_id TEXT,history_parent_id TEXT,history_type TEXT,history_time LONG,history_album TEXT,history_artist TEXT,history_local_path TEXT";
	/**
	 * Column list for playlists and, with three global_* columns appended, for
	 * aux1.search_playlists. state and view_type are NOT NULL DEFAULT 0, so inserts that omit them
	 * still succeed. CONTENT_FOLDER_FIELDS reads these columns by name through the FLD alias, so
	 * renaming one here needs the same change there.
	 */
	public static final String PLAYLISTS_FIELDS = "_id INTEGER PRIMARY KEY,source_id TEXT,name TEXT,parent_id TEXT,path TEXT,modified INTEGER,access TEXT,num_children INTEGER,num_files INTEGER,owner_id TEXT,password_protected BOOLEAN,folder_link TEXT,status TEXT,has_members BOOLEAN,user_permissions TEXT,synchronized INTEGER,children_synchronized INTEGER,subfiles_synchronized INTEGER,download_status_mask INTEGER,_transaction BOOLEAN,state INTEGER NOT NULL DEFAULT 0,state_extra TEXT,transaction_result INTEGER,transaction_result_text TEXT,transaction_date INTEGER,view_type INTEGER NOT NULL DEFAULT 0, discovery_position INTEGER, search_type INTEGER";
	/**
	 * Column list shared by tracks and aux1.search_tracks, so both tables carry the same columns
	 * and CONTENT_FILE_FIELDS can read either one through the F alias.
	 */
	public static final String TRACKS_FIELDS = "_id INTEGER PRIMARY KEY,source_id TEXT,name TEXT,size INTEGER,modified INTEGER,path TEXT,parent_id TEXT,download_page TEXT,owner_id TEXT,mime_type TEXT,md5 TEXT,owner_only BOOLEAN,status TEXT,virus_scan_result TEXT,small_thumbnail_data TEXT,medium_thumbnail_data TEXT,large_thumbnail_data TEXT,global_request_uuid TEXT,global_category INTEGER,global_query TEXT,global_index INTEGER,download_retry_after_x_redirect_count INTEGER,download_visibility INTEGER,download_control INTEGER,download_status INTEGER,download_numfailed INTEGER,download_lastmod BIGINT,download_referer TEXT,download_total_bytes INTEGER,download_current_bytes INTEGER,download_manager_id INTEGER,download_etag TEXT,download_scanned BOOLEAN,download_mediaprovider_uri TEXT,download_allowed_network_types INTEGER,download_allow_roaming INTEGER,download_bypass_recommended_size_limit BOOLEAN,download_destination TEXT,_transaction BOOLEAN,state INTEGER NOT NULL DEFAULT 0,state_extra TEXT,transaction_result INTEGER,transaction_result_text TEXT,transaction_date INTEGER,id3_title TEXT,artist TEXT,album TEXT,duration INTEGER,id3_info TEXT,exif TEXT,link_source_id TEXT,tmp_name TEXT,provider_id INTEGER,discovery_position INTEGER,search_type INTEGER,description";
	/**
	 * No column here is a key or unique, so a track can have several positions rows.
	 * JOIN_FOR_ADD_FILES_FIELDS then yields one contents_tracks row per matching positions row;
	 * for example, two positions rows for one source_id show that track twice.
	 */
	private static final String POSITIONS_FIELDS = "source_id TEXT,path TEXT,size INTEGER,type INTEGER,position INTEGER,total INTEGER";
	/**
	 * data is the primary key, so inserting the same value twice fails. QUERY_LIBRARY_MY_DEVICE
	 * compares it against a directory path, while the album and artist views compare it against
	 * source_id.
	 */
	private static final String TRASH_FIELDS = "data TEXT PRIMARY KEY NOT NULL,info TEXT";

	// Default category
	public static final String DEFAULT_DISCOVERY_PARENT_ID = "discovery";
	/**
	 * Current wall-clock time plus 86,400,000 ms (24 × 60 × 60 × 1000), read once when the class
	 * initialises and kept as decimal text; a load at 1,000,000 ms gives "87400000". It is not a
	 * compile-time constant, so INSERT_DEFAULT_CATEGORIES, which embeds it, is also built at class
	 * load. Every use of that insert in the same process therefore writes the same modified value.
	 */
	private static final String MODIFIED_FOR_DEFAULT_CATEGORIES = Long.valueOf(System.currentTimeMillis() + (24 * 60 * 60 * 1000)).toString();
	/**
	 * These values pass through CloudProvider.quoteSQLString before they are spliced into SQL
	 * text. This one ties the source_id of the default folder to the parent_id of every default
	 * category row.
	 */
	private static final String QUOTED_DEFAULT_DISCOVERY_PARENT_ID = CloudProvider.quoteSQLString(DEFAULT_DISCOVERY_PARENT_ID);
	private static final String QUOTED_NORMAL = CloudProvider.quoteSQLString("normal");
	private static final String QUOTED_MIME_TYPE = CloudProvider.quoteSQLString("image/png");
	/**
	 * Sets only source_id on the new playlists row; the other columns take NULL, except state and
	 * view_type, which get 0 from their defaults. Its source_id equals the parent_id that
	 * INSERT_DEFAULT_CATEGORIES writes, so the category tracks sit under this folder.
	 */
	public static final String INSERT_DEFAULT_FOLDER = "INSERT INTO playlists(source_id) VALUES (" + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ")";
	/**
	 * Inserts fifteen rows in one INSERT ... SELECT joined by UNION ALL. Only the first SELECT
	 * names its columns with AS; the later ones match by position, so each must keep the same
	 * eight values in the same order: source_id, name, modified, parent_id, status, mime_type,
	 * state, discovery_position. discovery_position runs from 1 for Pop to 15 for Industrial.
	 * Running the statement twice adds fifteen more rows, because nothing in tracks makes
	 * source_id unique.
	 */
	public static final String INSERT_DEFAULT_CATEGORIES = "INSERT INTO tracks(source_id, name, modified, parent_id, status, mime_type, state, discovery_position) SELECT " + CloudProvider.quoteSQLString("Pop") + " AS source_id, " + CloudProvider.quoteSQLString("Pop.png") + " AS name, " + MODIFIED_FOR_DEFAULT_CATEGORIES + " AS modified, " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + " AS parent_id, " + QUOTED_NORMAL + " AS status, " + QUOTED_MIME_TYPE + " AS mime_type, 0 AS state,  1 AS discovery_position UNION ALL SELECT " + CloudProvider.quoteSQLString("Sertanejo") + ", " + CloudProvider.quoteSQLString("Sertanejo.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 2 UNION ALL SELECT " + CloudProvider.quoteSQLString("Hip-Hop") + ", " + CloudProvider.quoteSQLString("Hip-Hop.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 3 UNION ALL SELECT " + CloudProvider.quoteSQLString("Blues") + ", " + CloudProvider.quoteSQLString("Blues.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 4 UNION ALL SELECT " + CloudProvider.quoteSQLString("Classical") + ", " + CloudProvider.quoteSQLString("Classical.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 5 UNION ALL SELECT " + CloudProvider.quoteSQLString("Rock") + ", " + CloudProvider.quoteSQLString("Rock.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 6 UNION ALL SELECT " + CloudProvider.quoteSQLString("Country") + ", " + CloudProvider.quoteSQLString("Country.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 7 UNION ALL SELECT " + CloudProvider.quoteSQLString("Reggae") + ", " + CloudProvider.quoteSQLString("Reggae.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 8 UNION ALL SELECT " + CloudProvider.quoteSQLString("Jazz") + ", " + CloudProvider.quoteSQLString("Jazz.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 9 UNION ALL SELECT " + CloudProvider.quoteSQLString("Kpop") + ", " + CloudProvider.quoteSQLString("Kpop.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 10 UNION ALL SELECT " + CloudProvider.quoteSQLString("Metal") + ", " + CloudProvider.quoteSQLString("Metal.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 11 UNION ALL SELECT " + CloudProvider.quoteSQLString("Rnb") + ", " + CloudProvider.quoteSQLString("Rnb.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 12 UNION ALL SELECT " + CloudProvider.quoteSQLString("Folk") + ", " + CloudProvider.quoteSQLString("Folk.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 13 UNION ALL SELECT " + CloudProvider.quoteSQLString("Edm") + ", " + CloudProvider.quoteSQLString("Edm.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0,  14 UNION ALL SELECT " + CloudProvider.quoteSQLString("Industrial") + ", " + CloudProvider.quoteSQLString("Industrial.png") + ", " + MODIFIED_FOR_DEFAULT_CATEGORIES + ", " + QUOTED_DEFAULT_DISCOVERY_PARENT_ID + ", " + QUOTED_NORMAL + ", " + QUOTED_MIME_TYPE + ", 0, 15";

	// History
	private static final String HISTORY_CONTENTS_BASE_COLUMNS = "history_type, "
			+ "history_time, "
			+ "history_album, "
			+ "history_artist, "
			+ "history_local_path"
	;
	/**
	 * Correlated subquery: history.history_source_id refers to the outer row of the last branch of
	 * CREATE_HISTORY_VIEW, so it counts the tracks whose parent_id equals that history entry's
	 * source id.
	 */
	private static final String HISTORY_PLAYLIST_TRACKS = "SELECT COUNT(*) FROM tracks WHERE tracks.parent_id=history.history_source_id";
	/**
	 * Comma-separated ordinals of ten HistoryType constants, used inside IN (...). The numbers
	 * follow the enum's declaration order, so reordering or inserting constants in HistoryType
	 * changes this list. The album branch of CREATE_HISTORY_VIEW excludes these types and its last
	 * branch requires them.
	 */
	private static final String HISTORY_SEARCH_PLAYLIST_TYPES = HistoryTable.HistoryType.SEARCH_ARTISTS_ALBUM.ordinal() + ","
			+ HistoryTable.HistoryType.SEARCH_ALBUM.ordinal() + ","
			+ HistoryTable.HistoryType.SEARCH_ALBUM_TRACKS.ordinal() + ","
			+ HistoryTable.HistoryType.SEARCH_PLAYLIST.ordinal()+ ","
			+ HistoryTable.HistoryType.SEARCH_PLAYLIST_TRACKS.ordinal() + ","
			+ HistoryTable.HistoryType.TOP_ARTIST_ALBUM.ordinal() + ","
			+ HistoryTable.HistoryType.ARTIST.ordinal() + ","
			+ HistoryTable.HistoryType.TOP_ALBUM.ordinal() + ","
			+ HistoryTable.HistoryType.SEARCH_ARTIST.ordinal() + ","
			+ HistoryTable.HistoryType.DISCOVERY_TOP_RADIO.ordinal();
	/**
	 * Six UNION ALL branches each select the five base history columns, a history_count and every
	 * contents column, so the branches line up by position. Branch one matches exact source and
	 * parent ids with count 0. The next three group by album, by artist and by local path prefix
	 * (path LIKE history_local_path||'/%'), the fifth handles the 'top_hits' source, and the last
	 * counts playlist tracks. COUNT(*) counts joined rows: two history rows and five contents rows
	 * for album X give history_count 10. One history row can appear in several branches.
	 */
	public static final String CREATE_HISTORY_VIEW = "CREATE VIEW history_contents AS SELECT * FROM ( "
			+ "SELECT " + HISTORY_CONTENTS_BASE_COLUMNS + ", 0 AS history_count, contents.* FROM history JOIN contents ON (history.history_source_id=contents.source_id AND history.history_parent_id=contents.parent_id) "
			+ "UNION ALL "
			+ " SELECT " + HISTORY_CONTENTS_BASE_COLUMNS + ", COUNT(*) AS history_count, contents.* FROM history JOIN contents ON (history.history_album=contents.album AND history.history_album <> '' AND history.history_type NOT IN (" + HISTORY_SEARCH_PLAYLIST_TYPES + ")) GROUP BY history.history_album "
			+ "UNION ALL "
			+ " SELECT " + HISTORY_CONTENTS_BASE_COLUMNS + ", COUNT(*) AS history_count, contents.* FROM history JOIN contents ON (history.history_artist=contents.artist AND history.history_artist <> '') GROUP BY history.history_artist "
			+ "UNION ALL "
			+ " SELECT " + HISTORY_CONTENTS_BASE_COLUMNS + ", COUNT(*) AS history_count, contents.* FROM history JOIN contents ON (history.history_local_path <> '' AND contents.path LIKE history.history_local_path||'/%') GROUP BY history.history_local_path "
			+ "UNION ALL "
			+ " SELECT " + HISTORY_CONTENTS_BASE_COLUMNS + ", COUNT(*) AS history_count, contents.* FROM history JOIN contents ON (history.history_source_id=contents.parent_id) WHERE history.history_source_id='top_hits' GROUP BY history.history_source_id "
			+ "UNION ALL "
			+ " SELECT " + HISTORY_CONTENTS_BASE_COLUMNS + ", (" + HISTORY_PLAYLIST_TRACKS + ") AS history_count, contents.* FROM history JOIN contents ON (history.history_source_id=contents.source_id AND history.history_type IN (" + HISTORY_SEARCH_PLAYLIST_TYPES + ")) GROUP BY history.history_source_id"
			+ ") ORDER BY history_time DESC";
	/**
	 * CREATE_HISTORY_VIEW has no IF NOT EXISTS, so running it while history_contents exists fails.
	 * Dropping the view first with this statement avoids that, and IF EXISTS lets the drop run
	 * even when the view is absent.
	 */
	public static final String DROP_HISTORY_VIEW = "DROP VIEW IF EXISTS history_contents;";
	/**
	 * Covers two levels only: playlists directly under 'parent_history', and playlists whose
	 * parent is one of those. Playlists a third level down are not listed.
	 */
	public static final String CREATE_HISTORY_SOURCES_VIEW = "CREATE VIEW history_playlists_sources AS SELECT source_id FROM playlists WHERE playlists.parent_id = 'parent_history'"
			+ " OR playlists.parent_id IN (SELECT source_id FROM playlists WHERE playlists.parent_id = 'parent_history');";
	public static final String DROP_HISTORY_SOURCES_VIEW = "DROP VIEW IF EXISTS history_playlists_sources;";
	/**
	 * There is no IF NOT EXISTS here, so this fails on a database that already has a history
	 * table. CREATE_HISTORY_TABLE_INDEX runs against the table this statement creates.
	 */
	public static final String CREATE_HISTORY_TABLE = "CREATE TABLE history (" + HISTORY_FIELDS + ");";
	/**
	 * Indexes history_source_id. The first, fifth and last branches of CREATE_HISTORY_VIEW join or
	 * filter on this column, and so does the correlated count in HISTORY_PLAYLIST_TRACKS.
	 */
	public static final String CREATE_HISTORY_TABLE_INDEX = "CREATE INDEX history_history_source_id ON history (history_source_id);";

	// Trash
	public static final String CREATE_TRASH_TABLE = "CREATE TABLE trash (" + TRASH_FIELDS + ");";
	/**
	 * Indexes data, the column that each NOT IN (SELECT data FROM trash) test in the library
	 * queries reads.
	 */
	public static final String CREATE_TRASH_TABLE_INDEX = "CREATE INDEX trash_data ON trash (data);";

	// Positions
	public static final String CREATE_POSITIONS_TABLE = "CREATE TABLE positions (" + POSITIONS_FIELDS + ");";
	/**
	 * Indexes source_id, the key that JOIN_FOR_ADD_FILES_FIELDS uses for every row of
	 * contents_tracks.
	 */
	public static final String CREATE_POSITIONS_TABLE_INDEX = "CREATE INDEX positions_source_id ON positions (source_id);";

	// Reset
	public static final String RESET_SYNC_DATES = "UPDATE playlists SET synchronized=0, children_synchronized=0, subfiles_synchronized=0";

	// Additional fields for content query
    public static final String CONTENT_FOLDER_FIELDS =
        "(\'folder-\' || FLD._id) AS _id," +
        "0 AS content_type," +
        "FLD._id AS content_id," +
        "FLD.source_id AS source_id," +
        "FLD.name AS name," +
        "FLD.path AS path," +
        "FLD.modified AS modified," +
        "FLD.parent_id AS parent_id," +
        "NULL AS small_thumbnail_data," +
        "NULL AS medium_thumbnail_data," +
        "NULL AS large_thumbnail_data," +
        "FLD.owner_id AS owner_id," +
        "FLD.status AS status," +
        "FLD.access AS access," +
        "FLD.has_members AS has_members," +
        "FLD.user_permissions AS user_permissions," +
        "NULL AS size," +
        "FLD.folder_link AS page," +
        DatabaseHelper.q("inode/directory") + " AS mime_type," +
        "NULL AS virus_scan_result," +
        "FLD.download_status_mask AS download_status," +
        "NULL AS download_total_bytes," +
        "NULL AS download_current_bytes," +
        "NULL AS download_manager_id," +
        "FLD.num_files AS num_files," +
        "FLD.num_children AS num_children," +
        "FLD.num_children + FLD.num_files AS folder_num_children_and_files," +
        "FLD.synchronized AS synchronized," +
        "FLD.children_synchronized AS children_synchronized," +
        "FLD.subfiles_synchronized AS subfiles_synchronized," +
        "FLD._transaction AS _transaction," +
        "FLD.state AS state," +
        "FLD.transaction_result AS transaction_result," +
        "FLD.transaction_result_text AS transaction_result_text," +
        "FLD.transaction_date AS transaction_date," +
        "NULL AS id3_title," +
        "NULL AS artist," +
        "NULL AS album," +
        "NULL AS duration," +
		"NULL AS id3_info," +
		"NULL AS exif," +
		"FLD.view_type AS view_type," +
		"NULL AS link_source_id," +
		"NULL AS tmp_name";

    /**
     * Mirrors CONTENT_FOLDER_FIELDS column for column through tmp_name (44 columns), then adds
     * four more. Folder-only columns are NULL here and file-only columns are NULL there, so the
     * two lists can be joined by UNION ALL on position. The _id prefixes keep the tables apart: a
     * playlist and a track that both have _id 7 become 'folder-7' and 'file-7', while content_id
     * keeps 7 and content_type (0 folder, 1 file) tells them apart. In the folder list,
     * num_children + num_files is NULL if either count is NULL.
     */
    public static final String CONTENT_FILE_FIELDS =
            "(\'file-\' || F._id) AS _id," +
                    "1 AS content_type," +
                    "F._id AS content_id," +
                    "F.source_id AS source_id," +
                    "F.name AS name," +
                    "F.path AS path," +
                    "F.modified AS modified," +
                    "F.parent_id AS parent_id," +
                    "F.small_thumbnail_data AS small_thumbnail_data," +
                    "F.medium_thumbnail_data AS medium_thumbnail_data," +
                    "F.large_thumbnail_data AS large_thumbnail_data," +
                    "F.owner_id AS owner_id," +
                    "F.status AS status," +
                    "NULL AS access," +
                    "NULL AS has_members," +
                    "NULL AS user_permissions," +
                    "F.size AS size," +
                    "F.download_page AS page," +
                    "F.mime_type AS mime_type," +
                    "F.virus_scan_result AS virus_scan_result," +
                    "F.download_status AS download_status," +
                    "F.download_total_bytes AS download_total_bytes," +
                    "F.download_current_bytes AS download_current_bytes," +
                    "F.download_manager_id AS download_manager_id," +
                    "NULL AS num_files," +
                    "NULL AS num_children," +
                    "NULL AS folder_num_children_and_files," +
                    "NULL AS synchronized," +
                    "NULL AS children_synchronized," +
                    "NULL AS subfiles_synchronized," +
                    "F._transaction AS _transaction," +
                    "F.state AS state," +
                    "F.transaction_result AS transaction_result," +
                    "F.transaction_result_text AS transaction_result_text," +
                    "F.transaction_date AS transaction_date," +
                    "F.id3_title AS id3_title," +
                    "F.artist AS artist," +
                    "F.album AS album," +
					"F.duration AS duration," +
					"F.id3_info AS id3_info," +
					"F.exif AS exif," +
					"0 AS view_type," +
					"F.link_source_id AS link_source_id," +
					"F.tmp_name AS tmp_name," +
					"F.global_request_uuid AS global_request_uuid," +
					"F.global_query AS global_query," +
					"F.discovery_position AS discovery_position," +
					"F.description AS description";

	/**
	 * Search form of CONTENT_FOLDER_FIELDS_EXT. It names aux1.supported_tracks_count, so it only
	 * works in a statement that also uses JOIN_SEARCH_FOR_ADD_FOLDER_FIELDS.
	 */
	public static final String CONTENT_SEARCH_FOLDER_FIELDS_EXT =
			"FLD.num_files AS num_files," +
                    "aux1.supported_tracks_count.num_supported_tracks AS folder_num_support_files," +
                    "NULL AS position," +
					"NULL AS total";

	/**
	 * Works only together with JOIN_FOR_ADD_FOLDER_FIELDS in the same statement. Because that join
	 * is a LEFT JOIN, a folder with no counted tracks gets NULL for folder_num_support_files, not
	 * 0.
	 */
	public static final String CONTENT_FOLDER_FIELDS_EXT =
			"FLD.num_files AS num_files," +
					"supported_tracks_count.num_supported_tracks AS folder_num_support_files," +
					"NULL AS position," +
					"NULL AS total";

	/**
	 * The four file-side columns, matching the folder EXT lists by position. It reads from
	 * positions, so it needs JOIN_FOR_ADD_FILES_FIELDS, and a track with no positions row gets
	 * NULL for position and total.
	 */
	public static final String CONTENT_FILE_FIELDS_EXT =
			"NULL AS num_files," +
					"NULL AS folder_num_support_files," +
					"positions.position AS position," +
					"positions.total AS total";

	/**
	 * Joins each folder to its count row on source_id = parent_id. The supported_tracks_count view
	 * must exist whenever a view built with this join is queried.
	 */
	public static final String JOIN_FOR_ADD_FOLDER_FIELDS = "LEFT JOIN supported_tracks_count ON (FLD.source_id=supported_tracks_count.parent_id)";
	/**
	 * The same join against the aux1 copy of supported_tracks_count, used for the view over
	 * aux1.search_playlists.
	 */
	public static final String JOIN_SEARCH_FOR_ADD_FOLDER_FIELDS = "LEFT JOIN aux1.supported_tracks_count ON (FLD.source_id=aux1.supported_tracks_count.parent_id)";
	public static final String JOIN_FOR_ADD_FILES_FIELDS = "LEFT JOIN positions ON (F.source_id=positions.source_id)";

	// Views

	/** Folders (playlists) view, including the supported-track count of each folder */
    public static final String CREATE_FOLDERS_INFO_VIEW = "CREATE VIEW IF NOT EXISTS contents_playlists AS SELECT " + CloudSqlQueries.CONTENT_FOLDER_FIELDS + ", NULL AS "
			+ "global_request_uuid,"
			+ "NULL AS global_query,"
			+ "NULL AS discovery_position,"
			+ "NULL AS description,"
			+ " " + CloudSqlQueries.CONTENT_FOLDER_FIELDS_EXT + " FROM playlists as FLD " + CloudSqlQueries.JOIN_FOR_ADD_FOLDER_FIELDS;
    /**
     * contents, contents_albums_type and contents_playlists_type all read contents_playlists, so
     * queries on them fail until this view is created again.
     */
    public static final String DROP_FOLDERS_INFO_VIEW = "DROP VIEW IF EXISTS contents_playlists;";

	/** Tracks (files) view, including the stored playback position of each track */
    public static final String CREATE_FILES_INFO_VIEW = "CREATE VIEW IF NOT EXISTS contents_tracks AS SELECT " + CloudSqlQueries.CONTENT_FILE_FIELDS + ", " + CloudSqlQueries.CONTENT_FILE_FIELDS_EXT + " FROM tracks as F " + CloudSqlQueries.JOIN_FOR_ADD_FILES_FIELDS;
    /**
     * contents, albums_view and artists_view all read contents_tracks, so queries on them fail
     * until this view is created again.
     */
    public static final String DROP_FILES_INFO_VIEW = "DROP VIEW IF EXISTS contents_tracks;";

    /**
     * Narrows contents_playlists to rows whose source_id is LIKE 'DZAL_%'. GET_COMPLEX_ALBUMS
     * reads this view, or its aux1 twin, through its %s prefix slots.
     */
    public static final String CREATE_FOLDERS_TYPE_ALBUM_VIEW = "CREATE VIEW IF NOT EXISTS contents_albums_type AS SELECT * FROM contents_playlists WHERE source_id LIKE 'DZAL_%'" + ";";
    public static final String DROP_FOLDERS_TYPE_ALBUM_VIEW = "DROP VIEW IF EXISTS contents_albums_type;";

    /**
     * Applies the same narrowing with LIKE 'DZPL_%'; GET_COMPLEX_PLAYLISTS reads the result.
     */
    public static final String CREATE_FOLDERS_TYPE_PLAYLIST_VIEW = "CREATE VIEW IF NOT EXISTS contents_playlists_type AS SELECT * FROM contents_playlists WHERE source_id LIKE 'DZPL_%'" + ";";
    public static final String DROP_FOLDERS_TYPE_PLAYLIST_VIEW = "DROP VIEW IF EXISTS contents_playlists_type;";

	/**
	 * Stacks folders and files with UNION ALL, which works only while contents_playlists and
	 * contents_tracks keep the same column count (52 each) in matching order. CREATE_HISTORY_VIEW
	 * joins against this view.
	 */
	public static final String CREATE_CONTENTS_VIEW = "CREATE VIEW IF NOT EXISTS contents AS SELECT * FROM contents_playlists UNION ALL SELECT * FROM contents_tracks";
	public static final String DROP_CONTENTS_VIEW = "DROP VIEW IF EXISTS contents;";

	// Local library my devices
	public static final String CREATE_LIBRARY_MY_DEVICE_VIEW = "CREATE VIEW IF NOT EXISTS local_folders_view AS SELECT substr(res, 0, length(res)) AS path, cnt FROM (" +
			" SELECT rtrim(path, replace(path, '/', '' )) AS res, count(*) AS cnt FROM tracks WHERE (parent_id = " + CloudProvider.quoteSQLString("local_files") + ") GROUP BY res)";
	/**
	 * Template with one %s for the LIKE pattern. coalesce keeps a NULL id3_info from making the
	 * whole text NULL, and it falls back from path to name. The text searched is id3_info followed
	 * by path; for example, 'Beatles' and '/m/a.mp3' give 'Beatles/m/a.mp3'.
	 */
	public static final String WHERE_FOR_LIBRARY_QUERY = "(coalesce(id3_info, '')||coalesce(path, name, '') LIKE %s)";
    /**
     * Fills the slot with ?, so the pattern is bound as an argument instead of being spliced into
     * the SQL.
     */
    public static final String WHERE_FOR_LIBRARY_QUERY_SQL = StringUtils.formatUS(WHERE_FOR_LIBRARY_QUERY, "?");
    /**
     * Applies the same substr step as the select list, so it is the directory path without its
     * trailing slash that gets compared with trash.data.
     */
    public static final String WHERE_FOR_LIBRARY_NOT_IN_TRASH = "(substr(res, 0, length(res)) NOT IN (SELECT data FROM trash))";
    /**
     * Lists the directories holding tracks under parent_id 'local_files', with a track count for
     * each. replace(path, '/', '') gives every non-slash character, so rtrim strips the file name
     * back to the last '/'. substr(res, 0, length(res)) then drops that slash, because SQLite
     * treats position 0 as lying before the first character. For example, '/music/a.mp3' gives res
     * '/music/' and path '/music'. The query takes one bound argument, the LIKE pattern, and skips
     * directories listed in trash.
     */
    public static final String QUERY_LIBRARY_MY_DEVICE = "SELECT substr(res, 0, length(res)) AS path, cnt FROM" +
            " ( SELECT rtrim(path, replace(path, '/', '' )) AS res, count(*) AS cnt FROM tracks WHERE (parent_id = " + CloudProvider.quoteSQLString("local_files") + ") " +
            " AND " + WHERE_FOR_LIBRARY_QUERY_SQL + " AND " + WHERE_FOR_LIBRARY_NOT_IN_TRASH + "GROUP BY res)";
	/**
	 * local_folders_view holds the same directory and count rows as QUERY_LIBRARY_MY_DEVICE, but
	 * without the search pattern or the trash filter.
	 */
	public static final String DROP_LIBRARY_MY_DEVICE_VIEW = "DROP VIEW IF EXISTS local_folders_view;";

    // Local library - Album
	public static final String CREATE_LIBRARY_ALBUMS_VIEW = "CREATE VIEW IF NOT EXISTS albums_view AS SELECT *, count(*) as tracks_cnt FROM" +
			" (SELECT *, lower(album) AS album_category FROM contents_tracks WHERE status=" + CloudProvider.quoteSQLString("normal") + " AND mime_type LIKE 'audio/%' " +
            " AND source_id NOT IN (SELECT data FROM trash) " +
			" GROUP BY source_id ) GROUP BY album_category;";
	/**
	 * albums_view first keeps one row per source_id among 'normal' audio tracks that are not in
	 * trash. It then groups by lower(album), so 'Blue' and 'blue' merge and tracks_cnt counts
	 * distinct tracks: two such tracks give one row with tracks_cnt 2. The other columns come from
	 * one row of each group, and tracks with a NULL album form a single group.
	 */
	public static final String DROP_LIBRARY_ALBUMS_VIEW = "DROP VIEW IF EXISTS albums_view;";

	// Local library - Artist
	public static final String CREATE_LIBRARY_ARTISTS_VIEW = "CREATE VIEW IF NOT EXISTS artists_view AS SELECT *, count(*) as tracks_cnt FROM" +
			" (SELECT *, lower(artist) AS artist_category FROM contents_tracks WHERE status=" + CloudProvider.quoteSQLString("normal") + " AND mime_type LIKE 'audio/%' " +
            " AND source_id NOT IN (SELECT data FROM trash) " +
			" GROUP BY source_id) GROUP BY artist_category;";
	/**
	 * artists_view repeats the albums_view steps, keyed on lower(artist) instead of album.
	 */
	public static final String DROP_LIBRARY_ARTISTS_VIEW = "DROP VIEW IF EXISTS artists_view;";

	// Favourites selection conditions
	public static final String FAVOURITES_SELECTION_CONDITION = "download_status in (201, 200, 299) AND status='normal' AND state<>" + CloudContract.StateValues.STATE_MOVING_TO_TRASH.getValue();
	/**
	 * Adds one bind argument, the parent_id. The base condition keeps rows whose download_status
	 * is one of the three listed codes, whose status is 'normal', and whose state differs from the
	 * value of CloudContract.StateValues.STATE_MOVING_TO_TRASH.
	 */
	public static final String FOLDER_FAVOURITES_SELECTION_CONDITION = FAVOURITES_SELECTION_CONDITION + " AND parent_id=?";

	// Search fields
    public static final String CREATE_SEARCH_FOLDERS_VIEW = "CREATE VIEW IF NOT EXISTS aux1.contents_playlists AS SELECT " + CloudSqlQueries.CONTENT_FOLDER_FIELDS + ", "
			+ "global_request_uuid AS global_request_uuid,"
			+ "global_query AS global_query,"
			+ "NULL AS discovery_position,"
			+ "NULL AS description,"
			+ "global_request_uuid, global_category, global_query, NULL AS global_index,"
			+ "search_type AS search_type,"
			+ " " + CloudSqlQueries.CONTENT_SEARCH_FOLDER_FIELDS_EXT + " FROM aux1.search_playlists as FLD " + CloudSqlQueries.JOIN_SEARCH_FOR_ADD_FOLDER_FIELDS;
	public static final String CREATE_SEARCH_FOLDERS_TYPE_ALBUM_VIEW = "CREATE VIEW IF NOT EXISTS aux1.contents_albums_type AS SELECT * FROM aux1.contents_playlists WHERE source_id LIKE 'DZAL_%';";
	public static final String CREATE_SEARCH_FOLDERS_TYPE_PLAYLIST_VIEW = "CREATE VIEW IF NOT EXISTS aux1.contents_playlists_type AS SELECT * FROM aux1.contents_playlists WHERE source_id LIKE 'DZPL_%';";
	/**
	 * Template whose %s sits inside quotes, so the filled value becomes a string literal compared
	 * with global_request_uuid. The three constants below fill it once, at class load.
	 */
	public static final String GLOBAL_SEARCH_CONTENTS_SELECTION = "SELECT * FROM aux1."
			+ "contents_playlists"
			+ " WHERE "
			+ "global_request_uuid='%s'";
	public static final String GLOBAL_SEARCH_CONTENTS_ARTISTS_SELECTION = StringUtils.formatUS(GLOBAL_SEARCH_CONTENTS_SELECTION, "search_artists");
	public static final String GLOBAL_SEARCH_CONTENTS_ALBUMS_SELECTION = StringUtils.formatUS(GLOBAL_SEARCH_CONTENTS_SELECTION, "search_albums");
	public static final String GLOBAL_SEARCH_CONTENTS_PLAYLISTS_SELECTION = StringUtils.formatUS(GLOBAL_SEARCH_CONTENTS_SELECTION, "search_playlists");
	/**
	 * Uses the same columns as tracks, so CONTENT_FILE_FIELDS can read it as F. It is created in
	 * aux1, so the attach must have run first.
	 */
	public static final String CREATE_SEARCH_FILES_TABLE = "CREATE TABLE IF NOT EXISTS aux1.search_tracks (" + CloudSqlQueries.TRACKS_FIELDS + ");";
	// Search tracks view also exposes the raw search columns of each track
	public static final String CREATE_SEARCH_TRACKS_VIEW = "CREATE VIEW IF NOT EXISTS aux1.contents_tracks AS SELECT " + CloudSqlQueries.CONTENT_FILE_FIELDS
			+ ", F.global_request_uuid, F.global_category, F.global_query, F.global_index, F.search_type,"
			+ " NULL AS num_files, NULL AS folder_num_support_files, NULL AS position, NULL AS total FROM aux1.search_tracks AS F;";
	/**
	 * PLAYLISTS_FIELDS plus global_request_uuid, global_category and global_query, the columns
	 * that the aux1 folder view reads without a table qualifier.
	 */
	public static final String CREATE_SEARCH_PLAYLISTS_TABLE = "CREATE TABLE IF NOT EXISTS aux1.search_playlists (" + CloudSqlQueries.PLAYLISTS_FIELDS + ", "
			+ "global_request_uuid TEXT,"
			+ "global_category INTEGER,"
			+ "global_query TEXT );";
	/**
	 * Both sides produce 57 columns. The folder side has 44 from CONTENT_FOLDER_FIELDS, four
	 * matching the main view's extras, five global and search columns, and four EXT columns. The
	 * track side has 48 file columns, five global and search columns, and four NULLs. Any column
	 * added to one of these views needs a partner at the same position in the other.
	 */
	public static final String CREATE_SEARCH_CONTENTS_VIEW = "CREATE VIEW IF NOT EXISTS aux1.contents AS SELECT * FROM aux1.contents_playlists UNION ALL SELECT * FROM aux1.contents_tracks";
	/**
	 * Returns a header row, up to three results and a footer row in a single cursor. The header
	 * (view_type 301) is limited by a count of at most one matching row, so it appears once if the
	 * query has any match and not at all otherwise. The footer (302) appears only if the first
	 * four matches number exactly four. Five matches give header, three rows ordered by
	 * search_type DESC, and footer; two matches give header and two rows. Header and footer rows
	 * are taken from the view with no WHERE. The query text is bound three times.
	 */
	public static final String GET_GLOBAL_SEARCH_PLAYLISTS = "SELECT * FROM (" +
			" SELECT 301 AS view_type, * FROM aux1.contents_global_search_playlists" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM aux1.contents_global_search_playlists WHERE global_query =? LIMIT 1))) " +
			"UNION ALL " +
			" SELECT * FROM ( SELECT 0 AS view_type, * FROM aux1.contents_global_search_playlists WHERE global_query =?" +
			" ORDER BY search_type DESC " +
			" LIMIT 3) " +
			"UNION ALL " +
			"SELECT * FROM ( SELECT 302 AS view_type, * FROM aux1.contents_global_search_playlists" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM aux1.contents_global_search_playlists WHERE global_query=? LIMIT 4)) WHERE num=4))";
	/**
	 * Same header, items and footer pattern, with codes 401 and 402. It returns one result row,
	 * adds the footer when at least two matches exist, and takes three bind arguments.
	 */
	public static final String GET_GLOBAL_SEARCH_ARTISTS = "SELECT * FROM (" +
			" SELECT 401 AS view_type, * FROM aux1.contents_global_search_artists" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM aux1.contents_global_search_artists WHERE global_query =? LIMIT 1))) " +
			"UNION ALL " +
			" SELECT * FROM ( SELECT 0 AS view_type, * FROM aux1.contents_global_search_artists WHERE global_query =?" +
			" ORDER BY search_type DESC " +
			" LIMIT 1) " +
			"UNION ALL " +
			"SELECT * FROM ( SELECT 402 AS view_type, * FROM aux1.contents_global_search_artists" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM aux1.contents_global_search_artists WHERE global_query=? LIMIT 2)) WHERE num=2))";
	/**
	 * Albums version of the same pattern: codes 201 and 202, three result rows, and a footer when
	 * four matches exist.
	 */
	public static final String GET_GLOBAL_SEARCH_ALBUMS = "SELECT * FROM (" +
			" SELECT 201 AS view_type, * FROM aux1.contents_global_search_albums" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM aux1.contents_global_search_albums WHERE global_query =? LIMIT 1))) " +
			"UNION ALL " +
			" SELECT * FROM ( SELECT 0 AS view_type, * FROM aux1.contents_global_search_albums WHERE global_query =?" +
			" ORDER BY search_type DESC " +
			" LIMIT 3) " +
			"UNION ALL " +
			"SELECT * FROM ( SELECT 202 AS view_type, * FROM aux1.contents_global_search_albums" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM aux1.contents_global_search_albums WHERE global_query=? LIMIT 4)) WHERE num=4))";
	/**
	 * Tracks version over aux1.contents_tracks, with codes 101 and 102. The middle part orders
	 * matches by content_id DESC, and GROUP BY source_id, search_type then keeps one row per track
	 * per search type. It sorts by search_type DESC, then content_id, and keeps ten rows; the
	 * footer needs eleven matches.
	 */
	public static final String GET_GLOBAL_SEARCH_TRACKS = "SELECT * FROM (" +
			" SELECT 101 AS view_type, * FROM aux1.contents_tracks" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM aux1.contents_tracks WHERE global_query =? LIMIT 1))) " +
			"UNION ALL " +
			" SELECT * FROM (SELECT * FROM ( SELECT 0 AS view_type, * FROM aux1.contents_tracks" +
			" WHERE global_query =? ORDER BY content_id DESC) GROUP BY source_id, search_type ORDER BY search_type DESC, content_id" +
			" LIMIT 10) " +
			"UNION ALL " +
			"SELECT * FROM ( SELECT 102 AS view_type, * FROM aux1.contents_tracks" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM aux1.contents_tracks WHERE global_query=? LIMIT 11)) WHERE num=11))";
	/**
	 * Concatenates the four blocks. Each block has three ?, so the whole query takes twelve bind
	 * arguments, each one the query text, in order. Every block emits view_type plus 57 columns,
	 * which lets UNION ALL combine folder rows and track rows.
	 */
	public static final String GET_GLOBAL_SEARCH_CONTENTS = GET_GLOBAL_SEARCH_PLAYLISTS +
			" UNION ALL " + GET_GLOBAL_SEARCH_ARTISTS +
			" UNION ALL " + GET_GLOBAL_SEARCH_ALBUMS +
			" UNION ALL " + GET_GLOBAL_SEARCH_TRACKS +
			";";
	/**
	 * One %s for the table and one ? for the query; only rows with search_type 1 are included.
	 * Rows are sorted by global_category DESC before GROUP BY source_id, search_type keeps one row
	 * per track, and the result is then ordered by content_id.
	 */
	public static final String GET_LOCAL_SEARCH_TRACKS = "SELECT * FROM (SELECT * FROM %s  WHERE "
			+ "global_query"
			+ " = ? AND "
			+ "search_type"
			+ " = "
			+ "1"
			+ " ORDER BY "
			+ "global_category"
			+ " DESC) GROUP BY "
			+ "source_id"
			+ ", "
			+ "search_type"
			+ " ORDER BY "
			+ "content_id";
	/**
	 * These three views are the sources for GET_GLOBAL_SEARCH_PLAYLISTS, _ARTISTS and _ALBUMS.
	 * They read aux1.contents_playlists, which must exist when they are queried.
	 */
	public static final String CREATE_GLOBAL_SEARCH_ARTISTS_VIEW = "CREATE VIEW IF NOT EXISTS aux1.contents_global_search_artists AS " + CloudSqlQueries.GLOBAL_SEARCH_CONTENTS_ARTISTS_SELECTION;
	public static final String CREATE_GLOBAL_SEARCH_ALBUMS_VIEW = "CREATE VIEW IF NOT EXISTS aux1.contents_global_search_albums AS " + CloudSqlQueries.GLOBAL_SEARCH_CONTENTS_ALBUMS_SELECTION;
	public static final String CREATE_GLOBAL_SEARCH_PLAYLISTS_VIEW = "CREATE VIEW IF NOT EXISTS aux1.contents_global_search_playlists AS " + CloudSqlQueries.GLOBAL_SEARCH_CONTENTS_PLAYLISTS_SELECTION;
	public static final String SEARCH_CATEGORY_CONTENT_SELECTION = "global_category = ? AND "
			+ "global_query = ? AND "
            + "search_type = %d";

	/**
	 * Fills the %d of SEARCH_CATEGORY_CONTENT_SELECTION with 1. The table %s is left for the
	 * caller, along with two ?: category, then query.
	 */
	public static final String GET_LOCAL_SEARCH_CATEGORY_CONTENT = "SELECT * FROM %s  WHERE " + StringUtils.formatUS(SEARCH_CATEGORY_CONTENT_SELECTION, 1);
	public static final String GET_CLOUD_SEARCH_CATEGORY_CONTENT = "SELECT * FROM %s  WHERE " + StringUtils.formatUS(SEARCH_CATEGORY_CONTENT_SELECTION, 0);
	/**
	 * Fragment that starts with UNION ALL, so it can only be appended to another query. It adds a
	 * 502 header when any search_type 0 row exists for the category and query, then lists all such
	 * rows with view_type 0. It carries three %s table slots and four ?, as two (category, query)
	 * pairs.
	 */
	public static final String GLOBAL_SEARCH_VIEW_MORE_CONTENT = " UNION ALL SELECT * FROM (SELECT 502 AS view_type, * FROM %s" +
			" LIMIT (SELECT COUNT(*) FROM (" + CloudSqlQueries.GET_CLOUD_SEARCH_CATEGORY_CONTENT + " LIMIT 1))) UNION ALL " +
			" SELECT 0 AS view_type, * FROM (" + CloudSqlQueries.GET_CLOUD_SEARCH_CATEGORY_CONTENT + ")";
	/**
	 * With the fragment appended, this string holds six %s slots and eight ?, in the order
	 * category, query repeated four times. The first four arguments belong to the search_type 1
	 * part and the last four to the search_type 0 part.
	 */
	public static final String GET_GLOBAL_SEARCH_VIEW_MORE = "SELECT * FROM (SELECT 501 AS view_type, * FROM %s" +
			" LIMIT (SELECT COUNT(*) FROM (" + CloudSqlQueries.GET_LOCAL_SEARCH_CATEGORY_CONTENT + " LIMIT 0))) UNION ALL " +
			" SELECT 0 AS view_type, * FROM (" + CloudSqlQueries.GET_LOCAL_SEARCH_CATEGORY_CONTENT + ")" +
			GLOBAL_SEARCH_VIEW_MORE_CONTENT;
	/**
	 * Tracks version: its search_type 1 part uses the GET_LOCAL_SEARCH_TRACKS grouping and binds
	 * only the query. It therefore takes six %s and six ?, in the order query, query, category,
	 * query, category, query.
	 */
	public static final String GET_GLOBAL_SEARCH_VIEW_MORE_TRACKS = "SELECT * FROM (SELECT 501 AS view_type, * FROM %s" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT * FROM (SELECT * FROM %s  WHERE global_query = ?" +
			" AND search_type = 1" +
			" ORDER BY global_category DESC) GROUP BY source_id, search_type" +
            " ORDER BY content_id" +
            " LIMIT 0))) UNION ALL " +
			" SELECT 0 AS view_type, * FROM (SELECT * FROM (SELECT * FROM %s  WHERE global_query = ?" +
			" AND search_type = 1" +
			" ORDER BY global_category DESC) GROUP BY source_id, search_type" +
            " ORDER BY content_id)" +
			GLOBAL_SEARCH_VIEW_MORE_CONTENT;

	/**
	 * Item counts matching the LIMITs in the GET_GLOBAL_SEARCH_* queries (3, 1, 3, 10). Nothing
	 * links them to those strings, so changing one means changing the other by hand.
	 */
	public static final int GLOBAL_SEARCH_RESULT_PLAYLISTS_COUNT = 3;
	public static final int GLOBAL_SEARCH_RESULT_ARTISTS_COUNT = 1;
	public static final int GLOBAL_SEARCH_RESULT_ALBUMS_COUNT = 3;
	public static final int GLOBAL_SEARCH_RESULT_TRACKS_COUNT = 10;

	/**
	 * Qualified forward references to the three GET_COMPLEX_* constants below. Each holds eight %s
	 * prefix slots and three ?, so the whole string takes twenty-four format arguments and nine
	 * bind arguments, each ? being the parent id.
	 */
	public static final String GET_ARTIST_CONTENTS = CloudSqlQueries.GET_COMPLEX_TRACKS +
			" UNION ALL " + CloudSqlQueries.GET_COMPLEX_ALBUMS +
			" UNION ALL " + CloudSqlQueries.GET_COMPLEX_PLAYLISTS +
			";";
	/**
	 * Returns header 101, up to three tracks with the bound parent_id, and footer 102 when at
	 * least four such tracks exist. Each %s sits directly before a table or column name.
	 */
	public static final String GET_COMPLEX_TRACKS = "SELECT * FROM " +
			"(SELECT 101 AS view_type, * FROM %scontents_tracks" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM %scontents_tracks WHERE %sparent_id=? LIMIT 1))) " +
			"UNION ALL " +
			"SELECT * FROM (SELECT 0 AS view_type, * FROM %scontents_tracks" +
			" WHERE %sparent_id=? LIMIT 3) " +
			"UNION ALL " +
			"SELECT * FROM (SELECT 102 AS view_type, * FROM %scontents_tracks" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM %scontents_tracks WHERE %sparent_id=? LIMIT 4)) WHERE num=4))";
	/**
	 * Albums block over contents_albums_type, following the same pattern with codes 201 and 202.
	 */
	public static final String GET_COMPLEX_ALBUMS = "SELECT * FROM " +
			"(SELECT 201 AS view_type, * FROM %scontents_albums_type" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM %scontents_albums_type WHERE %sparent_id=? LIMIT 1))) " +
			"UNION ALL " +
			"SELECT * FROM (SELECT 0 AS view_type, * FROM %scontents_albums_type" +
			" WHERE %sparent_id=? LIMIT 3) " +
			"UNION ALL " +
			"SELECT * FROM (SELECT 202 AS view_type, * FROM %scontents_albums_type" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM %scontents_albums_type WHERE %sparent_id=? LIMIT 4)) WHERE num=4))";
	/**
	 * Playlists block over contents_playlists_type, following the same pattern with codes 301 and
	 * 302.
	 */
	public static final String GET_COMPLEX_PLAYLISTS = "SELECT * FROM " +
			"(SELECT 301 AS view_type, * FROM %scontents_playlists_type" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM %scontents_playlists_type WHERE %sparent_id=? LIMIT 1))) " +
			"UNION ALL " +
			"SELECT * FROM (SELECT 0 AS view_type, * FROM %scontents_playlists_type" +
			" WHERE %sparent_id=? LIMIT 3) " +
			"UNION ALL " +
			"SELECT * FROM (SELECT 302 AS view_type, * FROM %scontents_playlists_type" +
			" LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM %scontents_playlists_type WHERE %sparent_id=? LIMIT 4)) WHERE num=4))";

	/**
	 * MEMORY_DATABASE_ALIAS is declared after this line, but it is a compile-time constant, so the
	 * qualified reference reads its text and the statement attaches under aux1. Because ATTACH is
	 * per connection in SQLite, every aux1 table and view here needs this statement to have run on
	 * the same connection.
	 */
	public static final String ATTACH_MEMORY_DATABASE = "ATTACH DATABASE \'\' AS "
			+ CloudSqlQueries.MEMORY_DATABASE_ALIAS + ";";
	/**
	 * Must stay equal to the aux1 written literally in the search tables, views and queries above.
	 * Changing it here alone leaves those strings using the old name.
	 */
	public static final String MEMORY_DATABASE_ALIAS = "aux1";
	/**
	 * The alias followed by a dot, so it can be prepended to a table name, for example in the %s
	 * slots of the GET_COMPLEX_* queries.
	 */
	public static final String MEMORY_DATABASE_PREFIX = MEMORY_DATABASE_ALIAS + ".";

	// General queries
	public static final String FIELD_PROPERTY_NOT_NULL = "NOT NULL";
	public static final String FIELD_PROPERTY_DEFAULT = "DEFAULT";
	/**
	 * The format slot takes a sqlite_master type such as table, view or index, and it sits inside
	 * quotes.
	 */
	public static final String SELECT_DB_OBJECTS = "SELECT * FROM sqlite_master WHERE type=\'%s\'";
	/**
	 * The first %s takes the object kind, such as VIEW or TABLE, and the second takes its name. IF
	 * EXISTS turns a missing object into a no-op.
	 */
	public static final String DROP_DB_OBJECTS = "DROP %s IF EXISTS %s";

	/**
	 * Joins name and type with a space, and appends properties only when StringUtils.isEmpty
	 * reports them as not empty. For example, ("state", "INTEGER", "NOT NULL DEFAULT 0") gives
	 * "state INTEGER NOT NULL DEFAULT 0".
	 */
	public static String fieldInfo(String name, String type, String properties) {
		return name + " " + type + (StringUtils.isEmpty(properties) ? "" : " " + properties);
	}

	/**
	 * defaultValue is used only when isNotNull is true. (true, "0") gives "NOT NULL DEFAULT 0",
	 * and isNotNull false returns an empty string whatever the default. A DEFAULT without NOT NULL
	 * cannot be built with this method.
	 */
	public static String fieldProperty(boolean isNotNull, String defaultValue) {
		return isNotNull ? FIELD_PROPERTY_NOT_NULL + (StringUtils.isEmpty(defaultValue) ? "" : " " + FIELD_PROPERTY_DEFAULT + " " + defaultValue) : "";
	}

	/**
	 * addField("tracks", "state INTEGER NOT NULL DEFAULT 0") gives "ALTER TABLE tracks ADD state
	 * INTEGER NOT NULL DEFAULT 0;". SQLite refuses to add a NOT NULL column without a non-NULL
	 * default, so a fieldProperty(true, ...) result used here needs a default value.
	 */
	public static String addField(String table, String fieldInfo) {
		return "ALTER TABLE " + table + " ADD " + fieldInfo + ";";
	}

	/**
	 * The %s takes the caller's WHERE condition, which picks the tracks counted for each
	 * parent_id. There is no IF NOT EXISTS, so creation fails while the view exists;
	 * DROP_SUPPORTED_FILES_COUNT_VIEW removes it first.
	 */
	public static final String CREATE_SUPPORTED_FILES_COUNT_VIEW = "CREATE VIEW supported_tracks_count"
			+ " AS SELECT parent_id, COUNT(*) AS num_supported_tracks"
			+ " FROM tracks WHERE (%s)"
			+ " GROUP BY tracks.parent_id";
	/**
	 * aux1 twin built over search_tracks with its own %s condition;
	 * JOIN_SEARCH_FOR_ADD_FOLDER_FIELDS joins it.
	 */
	public static final String CREATE_SEARCH_SUPPORTED_FILES_COUNT_VIEW = "CREATE VIEW IF NOT EXISTS aux1.supported_tracks_count"
			+ " AS SELECT parent_id, COUNT(*) AS num_supported_tracks"
			+ " FROM aux1.search_tracks WHERE (%s)"
			+ " GROUP BY aux1.search_tracks.parent_id";
	public static final String DROP_SUPPORTED_FILES_COUNT_VIEW = "DROP VIEW IF EXISTS supported_tracks_count;";
	public static final String CREATE_TRACKS_TABLE = "CREATE TABLE tracks (" + CloudSqlQueries.TRACKS_FIELDS + ");";
	/**
	 * Adds a column that TRACKS_FIELDS already includes, so it only applies to a tracks table that
	 * lacks it. On a table made by CREATE_TRACKS_TABLE, SQLite reports a duplicate column; the
	 * same holds for TRACKS_DESCRIPTION_ALTER.
	 */
	public static final String TRACKS_DISCOVERY_POSITION_ALTER = "ALTER TABLE tracks ADD "
			+ "discovery_position INTEGER";
	public static final String TRACKS_DESCRIPTION_ALTER = "ALTER TABLE tracks ADD "
			+ "description TEXT";
	/**
	 * There is no IF NOT EXISTS, so this fails if playlists already exists. INSERT_DEFAULT_FOLDER
	 * writes into the table this statement creates.
	 */
	public static final String CREATE_PLAYLISTS_TABLE = "CREATE TABLE playlists (" + CloudSqlQueries.PLAYLISTS_FIELDS + ");";
}
