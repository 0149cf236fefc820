package com.teltavik.model;

import java.util.List;

/**
 * Answer of a song search; songs is null when the answer carries none.
 */
public class SearchResult {

	/**
	 * Set only by Gson, through the field name "songs".
	 */
	private List<Song> songs;

	public List<Song> getSongs() {
		return songs;
	}

}
