package com.teltavik.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teltavik.model.SearchResult;

import java.io.IOException;
import java.io.Reader;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Client of one song catalogue: GET https://{host}/songs/search?q={query} answers
 * {"songs":[{id, song, artist, album, duration, bitrate, image1, mp3}]}.
 */
public class Api {

	private static final String API_SCHEME = "https";

	private static final String PATH_SEARCH = "songs/search";

	private static final String PARAM_QUERY = "q";

	/**
	 * When set, every catalogue is reached at this base URL instead of https://{host}, and the
	 * catalogue's host name goes in the Host header (e.g. a local stand-in serving all of them).
	 */
	private static String baseUrl;

	/**
	 * Shared by all Api instances; null returns them to https on their own host.
	 */
	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	private final String host;

	private final OkHttpClient client = new OkHttpClient();

	private final Gson gson = new GsonBuilder().create();

	public Api(String host) {
		this.host = host;
	}

	/**
	 * Songs matching the query by title or artist. A status other than 2xx is an IOException.
	 */
	public SearchResult findTrackAndArtist(String query) throws IOException {
		// Without an override the catalogue is reached over https at its own host.
		String base = baseUrl != null ? baseUrl : API_SCHEME + "://" + host;
		// HttpUrl.get throws IllegalArgumentException, not IOException, for a malformed base. The
		// query value is encoded by addQueryParameter.
		HttpUrl url = HttpUrl.get(base).newBuilder().addPathSegments(PATH_SEARCH)
				.addQueryParameter(PARAM_QUERY, query).build();
		Request.Builder request = new Request.Builder().get().url(url);
		if (baseUrl != null) {
			// The request goes to another address, so the Host header still has to name the
			// catalogue.
			request.header("Host", host);
		}
		// try-with-resources closes the response on every path, the error path included.
		try (Response response = client.newCall(request.build()).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("Search failed: HTTP " + response.code());
			}
			try (Reader reader = response.body().charStream()) {
				// Gson returns null for an empty body, so callers may get a null result.
				return gson.fromJson(reader, SearchResult.class);
			}
		}
	}

}
