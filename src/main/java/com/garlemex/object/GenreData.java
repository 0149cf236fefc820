/*
 * One genre with an id, a title and a list of Playlist entries held in its radios field.
 */
package com.garlemex.object;

import java.util.ArrayList;

public class GenreData {

    public String id;
    public String title;
    public ArrayList<Playlist> radios;

}
