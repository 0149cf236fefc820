package com.teltavik.model;

/**
 * One song of a catalogue search. Field names mirror the JSON keys, because Gson binds by name;
 * duration is in seconds and bitrate in kbit/s, mp3 is the URL the song plays from.
 */
public class Song {

	private String id;

	private String song;

	private String artist;

	private String album;

	/**
	 * When a key is missing from the JSON, duration and bitrate stay 0 and the strings stay null.
	 */
	private int duration;

	private int bitrate;

	private String image1;

	private String mp3;

	public String getId() {
		return id;
	}

	public String getSong() {
		return song;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public int getDuration() {
		return duration;
	}

	public int getBitrate() {
		return bitrate;
	}

	public String getImage1() {
		return image1;
	}

	public String getMp3() {
		return mp3;
	}

}
