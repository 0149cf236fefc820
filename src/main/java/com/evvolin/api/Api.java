package com.evvolin.api;

import com.evvolin.object.MixerSuggestions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Client of the search suggestions service: GET {apiUrl}?q={typed text}.
 */
public class Api {

	private static final String PARAM_QUERY = "q";

	/**
	 * Shared by every instance; there is no default, so it must be set before the first request.
	 */
	private static String apiUrl;

	public static void setApiUrl(String url) {
		apiUrl = url;
	}

	private final OkHttpClient client;

	private final Gson gson = new GsonBuilder().create();

	public Api(OkHttpClient client) {
		this.client = client;
	}

	/**
	 * A missing or malformed URL throws IllegalArgumentException; a status other than 2xx is an
	 * IOException.
	 */
	public MixerSuggestions getSuggestions(String query) throws IOException {
		// String.valueOf turns an unset URL into "null". HttpUrl.get then rejects it with
		// IllegalArgumentException.
		HttpUrl url = HttpUrl.get(String.valueOf(apiUrl)).newBuilder()
				.addQueryParameter(PARAM_QUERY, query).build();
		Request request = new Request.Builder().get().url(url).build();
		try (Response response = client.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("Suggestions failed: HTTP " + response.code());
			}
			try (Reader reader = response.body().charStream()) {
				// Gson returns null for an empty body, so callers may get null here.
				return gson.fromJson(reader, MixerSuggestions.class);
			}
		}
	}

}
