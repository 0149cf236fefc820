package com.cytefen.object;

import com.google.gson.annotations.SerializedName;

/**
 * One song of the top-songs feed, in the feed's JSON shape: every value is a {"label": ...}
 * object, and the "im:" keys carry the store's own fields.
 */
public class Entry {

	public static class Label {
		public String label;
	}

	public static class Attributes {
		/**
		 * Attributes is shared by id and category, and the store id sits under "im:id". Keys
		 * missing from the JSON leave their fields null.
		 */
		@SerializedName("im:id")
		public String id;
		public String label;
	}

	public static class Id {
		public String label;
		public Attributes attributes;
	}

	public static class Collection {
		@SerializedName("im:name")
		public Label name;
	}

	public static class Category {
		public Attributes attributes;
	}

	public Id id;

	/** "Song - Artist". */
	public Label title;

	/** Cover art, smallest first. */
	@SerializedName("im:image")
	public Label[] image;

	@SerializedName("im:collection")
	public Collection collection;

	public Category category;

	@SerializedName("im:artist")
	public Label artist;

}
