/*
 * Holds the parsed suggestions answer; callers should check hasResults before reading
 * getSuggest().getSuggestions(), since either may be null.
 */
package com.evvolin.object;

/**
 * Answer of the suggestions service: {"suggest":{"suggestions":[{"suggestion":"..."}]}}.
 */
public class MixerSuggestions {

	public static class Suggest {

		private Suggestions[] suggestions;

		public Suggestions[] getSuggestions() {
			return suggestions;
		}
	}

	private Suggest suggest;

	public Suggest getSuggest() {
		return suggest;
	}

	public boolean hasResults() {
		// Returns false for a missing suggest object, a missing list or an empty array, so
		// {"suggest":{}} gives false.
		return suggest != null && suggest.suggestions != null && suggest.suggestions.length > 0;
	}

}
