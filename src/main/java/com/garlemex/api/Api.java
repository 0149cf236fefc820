/*
 * Builds request URIs for a remote music catalogue, fetches each one with a blocking OkHttp GET
 * and maps the JSON reply onto result classes with Gson. Each public call picks one of four URI
 * builders (entity by id, search, chart, or a list under an entity), then passes the URI to
 * execute. Every builder starts from the static baseUrl, which is parsed again on each build, so a
 * setBaseUrl call changes the requests of every instance from then on. The enums only supply the
 * path segment each constant carries.
 */
package com.garlemex.api;

import android.net.Uri;
import android.util.Log;

import com.garlemex.object.Albums;
import com.garlemex.object.Artist;
import com.garlemex.object.Artists;
import com.garlemex.object.Genres;
import com.garlemex.object.Playlists;
import com.garlemex.object.Radios;
import com.garlemex.object.Tracks;
import com.garlemex.object.TracksCount;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Api {

	/**
	 * Each constant of the enums below stores its path segment in value, which the URI builders
	 * read directly.
	 */
	public enum EntityType {

		ARTIST("artist");

		private String value;

		EntityType(String value) {
			this.value = value;
		}
	}

	public enum ChartType {

		/**
		 * TOP_RADIO, TOP_RADIO_LISTS and GENRES are served under radio/<value>; the other chart
		 * types go under chart/0/<value> (see getChartUri).
		 */
		TOP_RADIO("top"), TOP_RADIO_LISTS("lists"), TOP_ARTISTS("artists"), TOP_ALBUMS(
				"albums"), TOP_PLAYLISTS("playlists"), GENRES("genres");

		private String value;

		ChartType(String value) {
			this.value = value;
		}
	}

	public enum SearchType {

		ARTIST("artist"), ALBUM("album"), PLAYLIST("playlist"), RADIO("radio");

		private String value;

		SearchType(String value) {
			this.value = value;
		}
	}

	public enum ListType {

		ALBUMS("albums"), TRACKS("tracks"), PLAYLISTS("playlists"), TOP("top");

		private String value;

		ListType(String value) {
			this.value = value;
		}
	}

	private static final String BASE_API_HOST = "api.garlemex.com";

	private static final String API_SCHEME = "https";

	private static final String TAG = "DeezerApi";

	/**
	 * Fixed limit sent by getTopRadio and getTopRadioLists, giving for example
	 * <base>/radio/top?limit=25 with no index parameter.
	 */
	private static final int TOP_RADIO_LIMIT = 25;

	/**
	 * HTTP client supplied by the caller; every request from this instance goes through it.
	 */
	private final OkHttpClient client;

	public Api(OkHttpClient client) {
		this.client = client;
	}

	private final Gson gson = new GsonBuilder().create();

	private static String baseUrl = API_SCHEME + "://" + BASE_API_HOST;

	/**
	 * Points the client at another server than BASE_API_HOST (e.g. a local stand-in).
	 */
	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	private static Uri getBaseUri() {
		return Uri.parse(baseUrl);
	}

	private static final String PARAM_LIMIT = "limit";

	/**
	 * The offset travels in a query parameter named index, not offset.
	 */
	private static final String PARAM_OFFSET = "index";

	private static final String PATH_CHART = "chart";

	private static final String PATH_RADIO = "radio";

	/**
	 * Builds a chart URI; for example TOP_ARTISTS with offset 20 and limit 10 gives
	 * <base>/chart/0/artists?limit=10&index=20.
	 */
	private static Uri getChartUri(ChartType chartType, int offset, int limit) {
		Uri.Builder builder;
		switch (chartType) {
		case TOP_RADIO:
		case TOP_RADIO_LISTS:
		case GENRES:
			builder = getBaseUri().buildUpon().appendEncodedPath(PATH_RADIO)
					.appendEncodedPath(chartType.value);
			break;
		case TOP_ALBUMS:
		case TOP_ARTISTS:
		case TOP_PLAYLISTS:
			builder = getBaseUri().buildUpon().appendEncodedPath(PATH_CHART)
					.appendEncodedPath("0").appendEncodedPath(chartType.value);
			break;
		default:
			builder = getBaseUri().buildUpon().appendEncodedPath(PATH_CHART)
					.appendEncodedPath("0").appendEncodedPath(chartType.value);
			break;
		}
		// A limit of zero is still sent as limit=0; only a negative limit leaves the parameter
		// out.
		if (limit >= 0) {
			builder.appendQueryParameter(PARAM_LIMIT, String.valueOf(limit));
		}
		// An offset of zero or below adds no index parameter.
		if (offset > 0) {
			builder.appendQueryParameter(PARAM_OFFSET, String.valueOf(offset));
		}
		return builder.build();
	}

	/**
	 * appendQueryParameter percent-encodes the query, so it may hold spaces and symbols. For
	 * example ALBUM, "abba", offset 0 and limit -1 give <base>/search/album?q=abba&limit=1000.
	 */
	public static Uri getUri(SearchType type, String query, int offset,
			int limit) {
		Uri.Builder builder = getBaseUri().buildUpon()
				.appendEncodedPath(PATH_SEARCH)
				.appendEncodedPath(type.value).appendQueryParameter(PARAM_QUERY, query);
		builder.appendQueryParameter(PARAM_LIMIT, String.valueOf(limit < 0 ? 1000 : limit));
		if (offset > 0) {
			builder.appendQueryParameter(PARAM_OFFSET, String.valueOf(offset));
		}

		return builder.build();
	}

	private static final String PATH_SEARCH = "search";

	/**
	 * appendEncodedPath inserts the id without escaping it, so it must already be a valid path
	 * segment; ARTIST with id 27 gives <base>/artist/27.
	 */
	private static Uri getUri(EntityType type, String id) {
		return getBaseUri().buildUpon().appendEncodedPath(type.value)
				.appendEncodedPath(id).build();
	}
	
	private static final String PARAM_QUERY = "q";
	
	/**
	 * Builds <base>/<entity>/<id>/<list>. For example ARTIST, id 27, ALBUMS, limit -1 and offset 0
	 * give <base>/artist/27/albums?limit=1000.
	 */
	private static Uri getListUri(SearchType type, String id, ListType listType, int limit, int offset) {
		Uri.Builder builder = getBaseUri().buildUpon().appendEncodedPath(type.value).appendEncodedPath(id).appendEncodedPath(listType.value);
		builder.appendQueryParameter(PARAM_LIMIT, String.valueOf(limit < 0 ? 1000 : limit));
		if (offset > 0) {
			builder.appendQueryParameter(PARAM_OFFSET, String.valueOf(offset));
		}
		return builder.build();
	}

	/**
	 * Blocking GET that returns the whole response body as one string; network failures surface as
	 * IOException from the call.
	 */
	protected String execute(Uri uri) throws IOException {
		Request request = new Request.Builder().get().url(uri.toString())
				.build();
		return client.newCall(request).execute().body().string();
	}

	/**
	 * Keeps the raw text in json so that a parse failure can log it before the same error is
	 * rethrown.
	 */
	protected <T> T execute(Uri uri, Class<T> clazz) throws IOException {
		String json = execute(uri);
		try {
			return gson.fromJson(json, clazz);
		} catch (Throwable e) {
			Log.e(TAG, "Error response: " + json);
			throw e;
		}
	}

	public Artist getArtist(String id) throws IOException {
		return execute(getUri(EntityType.ARTIST, id), Artist.class);
	}

	public Albums findAlbums(String query, int offset, int limit) throws IOException {
		return execute(getUri(SearchType.ALBUM, query, offset, limit), Albums.class);
	}

	public Artists findArtists(String query, int offset, int limit) throws IOException {
		return execute(getUri(SearchType.ARTIST, query, offset, limit), Artists.class);
	}

	/**
	 * Chart calls follow getChartUri's rules, so here a negative limit leaves the limit parameter
	 * out instead of becoming 1000.
	 */
	public Artists findTopArtists(int offset, int limit) throws IOException {
		return execute(getChartUri(ChartType.TOP_ARTISTS, offset, limit), Artists.class);
	}

	public Albums findTopAlbums(int offset, int limit) throws IOException {
		return execute(getChartUri(ChartType.TOP_ALBUMS, offset,limit), Albums.class);
	}

	public Playlists findTopPlaylists(int offset, int limit) throws IOException {
		return execute(getChartUri(ChartType.TOP_PLAYLISTS, offset, limit), Playlists.class);
	}

	/**
	 * A negative limit on the genres chart leaves the limit parameter out, unlike the search
	 * calls, which would turn a negative limit into 1000.
	 */
	public Genres findGenres() throws IOException {
		return execute(getChartUri(ChartType.GENRES, 0, -1), Genres.class);
	}

	public Playlists findPlaylists(String query, int offset, int limit) throws IOException {
		return execute(getUri(SearchType.PLAYLIST, query, offset, limit), Playlists.class);
	}

	/**
	 * The public methods take offset and then limit, while getListUri takes limit and then offset.
	 * Keep this swap when adding list calls.
	 */
	public Albums getArtistAlbums (String id, int offset, int limit) throws IOException {
		return execute(getListUri(SearchType.ARTIST, id, ListType.ALBUMS, limit, offset), Albums.class);
	}
	
	public Playlists getArtistPlaylists (String id, int offset, int limit) throws IOException {
		return execute(getListUri(SearchType.ARTIST, id, ListType.PLAYLISTS, limit, offset), Playlists.class);
	}
	
	/**
	 * Requests <base>/album/<id>/tracks?limit=0 and returns only the total field of the parsed
	 * reply.
	 */
	public int getAlbumTracksCount (String id) throws IOException {
		return execute(getListUri(SearchType.ALBUM, id, ListType.TRACKS, 0, 0), TracksCount.class).total;
	}
	
	public Tracks getArtistTracks (String id, int offset, int limit) throws IOException {
		return execute(getListUri(SearchType.ARTIST, id, ListType.TRACKS, limit, offset), Tracks.class);
	}
	
	public Tracks getArtistTopTracks (String id, int offset, int limit) throws IOException {
		return execute(getListUri(SearchType.ARTIST, id, ListType.TOP, limit, offset), Tracks.class);
	}
	
	public Tracks getAlbumTracks (String id, int offset, int limit) throws IOException {
		return execute(getListUri(SearchType.ALBUM, id, ListType.TRACKS, limit, offset), Tracks.class);
	}
	
	public Tracks getPlaylistTracks (String id, int offset, int limit) throws IOException {
		return execute(getListUri(SearchType.PLAYLIST, id, ListType.TRACKS, limit, offset), Tracks.class); 
	}
	
	public Tracks getRadioTracks (String id, int offset, int limit) throws IOException {
		return execute(getListUri(SearchType.RADIO, id, ListType.TRACKS, limit, offset), Tracks.class);
	}
	
	public Radios getTopRadio () throws IOException {
		return execute(getChartUri(ChartType.TOP_RADIO, 0, TOP_RADIO_LIMIT), Radios.class);
	}
	
	public Radios getTopRadioLists () throws IOException {
		return execute(getChartUri(ChartType.TOP_RADIO_LISTS, 0, TOP_RADIO_LIMIT), Radios.class);
	}
	
}
