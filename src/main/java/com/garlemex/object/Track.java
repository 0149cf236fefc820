/*
 * Single track record with titles, a country list, and nested Album, Artist and Contributor
 * objects. Values such as duration, rank, bpm and gain are strings; readable and explicit_lyrics
 * are its only flags.
 */
package com.garlemex.object;

import java.util.ArrayList;

public class Track {

    public String id;
    public boolean readable;
    public String title;
    public String title_short;
    public String title_version;
    public String link;
    public String duration;
    public String rank;
    public boolean explicit_lyrics;
    public String preview;
    public String bpm;
    public String gain;
    public ArrayList<String> available_countries;
    public Album album;
    public ArrayList<Contributor> contributors;
    public Artist artist;
    public String type;
    public String share;
    public String track_position;
    public String disk_number;
    public String release_date;
    public String isrc;

}
