/*
 * Artist record with name, link, tracklist and picture fields in several sizes; nb_album is its
 * only numeric field.
 */
package com.garlemex.object;

public class Artist {

    public String id;
    public String name;
    public String link;
    public String tracklist;
    public String picture;
    public String picture_small;
    public String picture_medium;
    public String picture_big;
    public String picture_xl;
    public String type;
    public int nb_album;

}
