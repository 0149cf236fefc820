package com.evvolin.object;

/**
 * One suggested search text.
 */
public class Suggestions {

	/**
	 * Gson fills this from the "suggestion" key. It is null when the key is absent.
	 */
	private String suggestion;

	public String getSuggestion() {
		return suggestion;
	}

}
