/*
 * Client for a versioned playlist API that builds URIs under <base>/v2/<category>. It sends GET
 * requests that carry three header values and streams each JSON reply into result classes with
 * Gson. The setters fill the header fields, and every request reads those fields, so they should
 * be set before the first call. A non-success status becomes an IOException, and each response is
 * closed after use.
 */
package com.melrito.api;

import android.net.Uri;

import com.melrito.object.Category;
import com.melrito.object.Playlist;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Api {

	private static final String BASE_API_HOST = "apiv1.melrito.net";

	private static final String API_VERSION = "v2";

	private static final String API_SCHEME = "https";

	private static final String TAG = "melrito.Api";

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

	/**
	 * For example "genres" gives <base>/v2/genres; the other category builders extend this URI.
	 */
	private static Uri getCategoryUri(String category) {
		return getBaseUri().buildUpon().appendEncodedPath(API_VERSION)
				.appendEncodedPath(category).build();
	}

	/**
	 * For example ("genres", "42") gives <base>/v2/genres/42?basic=false.
	 */
	private static Uri getCategoryContentUri(String category, String id) {
		return getCategoryUri(category).buildUpon().appendEncodedPath(id)
				.appendQueryParameter("basic", "false").build();
	}

	/**
	 * The playlists segment sits between the category and the id: ("search", "7") gives
	 * <base>/v2/search/playlists/7?basic=false.
	 */
	private static Uri getPlayListUri(String category, String id) {
		return getCategoryUri(category).buildUpon().appendEncodedPath(PLAYLISTS)
				.appendEncodedPath(id).appendQueryParameter("basic", "false")
				.build();
	}

	/**
	 * Images hang off the bare base URL with no v2 segment, and the path is appended without
	 * escaping.
	 */
	public static Uri getImageUri(String path) {
		return getBaseUri().buildUpon().appendEncodedPath(path).build();
	}

	/*
         * Headers sent with each request:
         * DeviceType
         * VersionName  ( version of the app )
         * ClientId
         */
	private String clientId, versionName, deviceType;

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	protected okhttp3.Response execute(Uri uri) throws IOException {
		Request request = new Request.Builder()
				.get()
				.url(uri.toString())
				.addHeader("DeviceType", deviceType)
				.addHeader("VersionName", versionName)
				.addHeader("ClientId", clientId).build();

		return client.newCall(request).execute();
	}

	private Reader getReader(okhttp3.Response response) {
		return response.body().charStream();
	}

	/**
	 * Reads the body as a character stream, so Gson parses it without first building the whole
	 * text as a string.
	 */
	protected <T> T execute(Uri uri, Class<T> clazz) throws IOException {
		okhttp3.Response response = execute(uri);
		try {
			if (!response.isSuccessful()) {
				throw new IOException("Unexpected HTTP status " + response.code());
			}
			Reader reader = getReader(response);
			try {
				return gson.fromJson(reader, clazz);
			} finally {
				reader.close();
			}
		} finally {
			// Runs on both the success path and the error path, so the response is released even
			// when the status check or the parsing throws.
			response.close();
		}
	}

	public Category[] getCategories(String category) throws IOException {
		return execute(getCategoryUri(category), Category[].class);
	}

	public Playlist[] getCategoryContent(String category, String id)
			throws IOException {
		// The endpoint replies with a single Category, and only its Playlists array is returned.
		// Gson leaves that array null if the key is absent.
		return execute(getCategoryContentUri(category, id), Category.class).Playlists;
	}

	public Playlist getPlayList(String category, String id) throws IOException {
		return execute(getPlayListUri(category, id), Playlist.class);
	}

	/**
	 * Category path names for the public calls; PLAYLISTS is also the fixed segment that
	 * getPlayListUri inserts.
	 */
	public static final String CATEGORY_TRENDINGS = "trendings";
	public static final String CATEGORY_SEARCH = "search";
	public static final String CATEGORY_GENRES = "genres";
	public static final String CATEGORY_MOODS = "moods";
	public static final String PLAYLISTS = "playlists";

}
