package com.cytefen.api;

import com.cytefen.object.Feed;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Client of the top-songs RSS feed: GET {base}/{locale}/rss/topsongs/limit={limit}/json answers
 * {"feed":{"entry":[...]}}.
 */
public class Api {

	private static final int DEFAULT_LIMIT = 100;

	private static final String DEFAULT_LOCALE = "us";

	/**
	 * This field is static, so setBaseUrl changes the server for every instance, including
	 * instances already created.
	 */
	private static String baseUrl = "https://itunes.apple.com";

	/**
	 * Points the feed at another server (e.g. a local stand-in).
	 */
	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	/**
	 * This wraps the top-level object. Only "feed" is read, and Gson ignores any other keys.
	 */
	private static class FeedResponse {
		Feed feed;
	}

	private final OkHttpClient client;

	private final Gson gson = new GsonBuilder().create();

	private String locale = DEFAULT_LOCALE;

	private int limit = DEFAULT_LIMIT;

	public Api(OkHttpClient client) {
		this.client = client;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Fetches the feed for the current locale and limit; null when the answer holds no feed. A
	 * status other than 2xx is an IOException.
	 */
	public Feed updateFeed() throws IOException {
		// For locale "us" and limit 100 this builds {base}/us/rss/topsongs/limit=100/json. The
		// limit is part of a single path segment. A malformed base URL throws
		// IllegalArgumentException.
		HttpUrl url = HttpUrl.get(baseUrl).newBuilder().addPathSegment(locale).addPathSegment("rss")
				.addPathSegment("topsongs").addPathSegment("limit=" + limit).addPathSegment("json").build();
		Request request = new Request.Builder().get().url(url).build();
		try (Response response = client.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("Feed failed: HTTP " + response.code());
			}
			try (Reader reader = response.body().charStream()) {
				FeedResponse feedResponse = gson.fromJson(reader, FeedResponse.class);
				// Gson returns null for an empty body. So an empty answer and an answer without
				// "feed" both give null.
				return feedResponse != null ? feedResponse.feed : null;
			}
		}
	}

}
