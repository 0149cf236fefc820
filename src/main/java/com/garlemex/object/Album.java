/*
 * Mutable data holder for one album, with public fields and no logic, nesting an Artist and lists
 * of AlbumGenre, Contributor and Track objects.
 */
package com.garlemex.object;

import java.util.ArrayList;

public class Album {

    public String id;
    public String title;
    public String upc;
    public String link;
    public String share;
    public String cover;
    public String cover_small;
    public String cover_medium;
    public String cover_big;
    public String cover_xl;
    public String genre_id;
    public ArrayList<AlbumGenre> genres;
    public String label;
    public int nb_tracks;
    /**
     * Duration, fans and rating are kept as strings, while nb_tracks is an int.
     */
    public String duration;
    public String fans;
    public String rating;
    public boolean available;
    public String tracklist;
    public boolean explicit_lyrics;
    public String type;
    public String release_date;
    public String record_type;
    public Artist artist;
    public ArrayList<Contributor> contributors;
    public ArrayList<Track> tracks;

}
