package com.cytefen.object;

/**
 * A top-songs feed: its entries, best first.
 */
public class Feed {

	/**
	 * This stays null when the JSON has no "entry" key.
	 */
	public Entry[] entry;

}
