/*
 * Category record that Gson fills from JSON keys named exactly like the fields.
 */
package com.melrito.object;

public class Category {

	public String Uid;

	public String Name;

	public String Image;

	public String LastModification;

	public int Total;

	public Playlist[] Playlists;

}
