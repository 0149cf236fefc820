/*
 * Playlist record with picture fields in several sizes, a tracklist, a User in its user field, a
 * link, a creation date string and an int track count.
 */
package com.garlemex.object;

public class Playlist {

    public String id;
    public String title;
    public String picture;
    public String picture_small;
    public String picture_medium;
    public String picture_big;
    public String picture_xl;
    public String tracklist;
    public User user;
    public String type;
    public String link;
    public String creation_date;
    public int nb_tracks;

}
