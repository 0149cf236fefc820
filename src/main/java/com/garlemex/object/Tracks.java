/*
 * Track list with a total count and the items, without a next field.
 */
package com.garlemex.object;

import java.util.ArrayList;

public class Tracks {

    public int total;
    public ArrayList<Track> data;

}
