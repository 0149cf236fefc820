/*
 * Playlist record that Gson fills from JSON, with its entries held in Songs.
 */
package com.melrito.object;

public class Playlist {

	public String Uid;

	public String Name;

	public String Image;

	public String LastModification;

	public String TotalDuration;

	public String Views;

	public int Total;

	public int Likes;

	public Song[] Songs;
}
