/*
 * Fetches search suggestions through a single loader slot, with the source taken from app
 * properties read once in the constructor. makeLoad packs the query, offset and limit into a
 * Bundle and starts loader 2000. onCreateLoader unpacks them, points the mixer at its URL when
 * that provider is chosen and builds a SuggestionsLoader. onLoadFinished hands non-null results to
 * the callback.
 */
package com.zalnelia.forshared;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalnelia.mixer.MixerWrapper;
import com.zalnelia.prefs.Properties_;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.ParseUtils;
import com.zalnelia.utils.StringUtils;

import java.util.HashMap;
import java.util.List;

public class SuggestionsController implements ICustomSearch, LoaderManager.LoaderCallbacks<List<String>> {

	/**
	 * A fixed id means makeLoad, onCreateLoader and cancelLoading always act on the same loader,
	 * so a new query replaces the previous one.
	 */
	private static final int LOADER_SUGGESTIONS = 2000;

	public enum SuggestionsProvider {

		_4SHARED("4shared"),
		MIXER("mixer");

		private String value;

		SuggestionsProvider(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static boolean checkString(String value) {

			if (!StringUtils.isEmpty(value)) {
				for (SuggestionsProvider type : values()) {
					if (StringUtils.equals(value, type.getValue()))
						return true;
				}
			}

			return false;
		}

		/**
		 * Unknown, empty or null names fall back to _4SHARED. Where a mismatch must be skipped
		 * rather than defaulted, checkString is called first.
		 */
		public static SuggestionsProvider fromString(String value) {

			if (!StringUtils.isEmpty(value)) {
				for (SuggestionsProvider type : values()) {
					if (StringUtils.equals(value, type.getValue()))
						return type;
				}
			}

			return _4SHARED;
		}
	}

	// ==========================================
	// Fields
	// ==========================================

	private final CustomSearchLoadedCallback suggestionsLoadedCallback;
	private final SuggestionsProvider provider;
	private final HashMap<SuggestionsProvider, String> providerUrls;

	// ==========================================
	// Constructor
	// ==========================================

	public SuggestionsController( CustomSearchLoadedCallback callback) {

		suggestionsLoadedCallback    = callback;

		Properties_ appProperties        = PackageUtils.getAppProperties();
		provider                         = SuggestionsProvider.fromString(appProperties.searchSuggestionsProvider().get());
		providerUrls                     = getProviderUrls(appProperties.searchSuggestionsUrl().get());
	}

	/**
	 * Semicolons become commas and ParseUtils strips brackets. Each comma-separated name=url entry
	 * is then split at its first '=', so the URL part may itself contain '='. Entries without '='
	 * are skipped, and a later duplicate name overwrites an earlier one.
	 */
	private HashMap<SuggestionsProvider, String> getProviderUrls(String searchSuggestionsUrl) {

		HashMap<SuggestionsProvider, String> providerUrls = new HashMap<SuggestionsProvider, String>(1);

		if (!StringUtils.isEmpty(searchSuggestionsUrl)) {
			searchSuggestionsUrl = ParseUtils.removeBrackets(searchSuggestionsUrl.replace(";", ","));

			if (!StringUtils.isEmpty(searchSuggestionsUrl)) {

				final String[] suggestionEntries = searchSuggestionsUrl.split(",");

				for (String suggestionItem : suggestionEntries) {

					if (suggestionItem.contains("=")) {

						final String key = suggestionItem.substring(0, suggestionItem.indexOf("="));
						final String value = suggestionItem.substring(suggestionItem.indexOf("=") + 1);

						// This check drops unknown names; without it they would be stored under
						// the _4SHARED fallback.
						if (SuggestionsProvider.checkString(key))
							providerUrls.put(SuggestionsProvider.fromString(key), ParseUtils.removeQuotes(value));
					}
				}
			}
		}

		return providerUrls;
	}

	// ==========================================
	// Implements LoaderManager.LoaderCallbacks
	// ==========================================

	@Override
	public Loader<List<String>> onCreateLoader(final int id, final Bundle args) {
		// Without arguments there is no query, so no loader is created.
		if (args == null) return null;

		final String query = args.getString(SEARCH_ARG_QUERY);
		final int offset = args.getInt(SEARCH_ARG_OFFSET);
		final int limit = args.getInt(SEARCH_ARG_LIMIT);

		switch (provider) {

			case MIXER:
				// The MixerWrapper instance is shared, so its URL must be set here before the
				// loader's background call uses it. If no mixer URL was configured, null is
				// passed.
				MixerWrapper.getInstance().setMixerUrl(providerUrls.get(provider));
				break;

			case _4SHARED:
				// ignore
				break;
		}

		return new SuggestionsLoader(provider, query, offset, limit);
	}

	@Override
	public void onLoadFinished(final Loader<List<String>> loader, final List<String> data) {

		// The loader returns null when offline or on failure, and those results are dropped, so
		// the callback only ever receives a list.
		if (data != null) {
			if (suggestionsLoadedCallback != null)
				suggestionsLoadedCallback.onCustomSearchLoaded(data);
		}
	}

	@Override
	public void onLoaderReset(final Loader<List<String>> loader) {
		// ignore
	}

	// ==========================================
	// Implements ICustomSearch
	// ==========================================

	@Override
	public void makeLoad(final LoaderManager loaderManager, final String query, final int offset, final int limit) {

		final Bundle args = new Bundle(3);

		args.putString(SEARCH_ARG_QUERY, query);
		args.putInt(SEARCH_ARG_LIMIT, limit);
		args.putInt(SEARCH_ARG_OFFSET, offset);
		
		// initLoader handles the first use. Later calls use restartLoader, because initLoader
		// would keep the existing loader and ignore the new arguments.
		final Loader loader = loaderManager.getLoader(LOADER_SUGGESTIONS);
		
		if (loader == null)
			loaderManager.initLoader(LOADER_SUGGESTIONS, args, this);
		else
			loaderManager.restartLoader(LOADER_SUGGESTIONS, args, this);
	}

	@Override
	public void cancelLoading(final LoaderManager loaderManager) {
		// Destroying the loader also stops any further onLoadFinished calls for it.
		loaderManager.destroyLoader(LOADER_SUGGESTIONS);
	}
}
