/*
 * Album list with a total count and a next string alongside the data items.
 */
package com.garlemex.object;

import java.util.ArrayList;

public class Albums {

    public int total;
    public String next;
    public ArrayList<Album> data;

}
