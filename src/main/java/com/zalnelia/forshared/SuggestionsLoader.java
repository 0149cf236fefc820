/*
 * Background loader that turns a query into suggestion strings from either the mixer service or
 * the Api suggestions endpoint. It returns null when offline, on any exception, or for a provider
 * with no case.
 */
package com.zalnelia.forshared;

import androidx.loader.content.AsyncTaskLoader;

import com.lanvilor.sdk.models.Sdk4Suggestion;
import com.zalnelia.mixer.MixerWrapper;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public class SuggestionsLoader extends AsyncTaskLoader<List<String>> {

	private static final String TAG = "SuggestionsLoader";

	// ==========================================
	// Fields
	// ==========================================

	private final String query;
	private final SuggestionsController.SuggestionsProvider providerType;

	private final int offset;
	private final int limit;

	// ==========================================
	// Constructor
	// ==========================================

	public SuggestionsLoader(final SuggestionsController.SuggestionsProvider providerType,
			final String query, final int offset, final int limit) {
		super(PackageUtils.getAppContext());

		this.providerType   = providerType;
		this.query = query;

		this.offset = offset;
		this.limit  = limit;
	}

	// ==========================================
	// Implements
	// ==========================================

	@Override
	public List<String> loadInBackground() {

		if (CheckConnectionUtils.isOnline()) {
			try {

				final Sdk4Suggestion[] results;

				switch (providerType) {

					case MIXER:
						results = MixerWrapper.getInstance().getSuggestions(query);
						break;

					case _4SHARED:
						// Only this source receives offset and limit; the mixer call takes the
						// query alone.
						results = Api.getInstance().suggestions().suggestions(query, offset, limit);
						break;

					default:
						return null;
				}

				// A null array from either source throws here and is caught below, so the result
				// is null.
				final List<String> suggestions = new ArrayList<String>(results.length);

				for (Sdk4Suggestion searchItem : results)
					suggestions.add(searchItem.getSuggestion());

				return suggestions;
			} catch (Exception e) {
				// The error is logged and swallowed, and control falls through to return null.
				Log.e(TAG, e.getMessage(), e);
			}
		}

		return null;
	}

	@Override
	protected void onStartLoading() {
		// Forces a fresh load every time the loader starts, since no earlier result is cached.
		forceLoad();
	}
}
