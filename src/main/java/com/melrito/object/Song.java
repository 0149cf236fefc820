/*
 * Song record that Gson parses from the JSON of a playlist; each field reads the key spelled
 * exactly like it, capitals included.
 */
package com.melrito.object;

public class Song {

	public String Uid;

	public String SoundCloudSong;

	public String ResourceUniqueId;

	public String CoverUrl;

	public String StreamUrl;

	public String ArtistName;

	public String SongName;

	public String Title;

	public String LastModification;

	public String SongUrl;
	
	public String UploaderUrl;

	public int DurationInSeconds;

}
