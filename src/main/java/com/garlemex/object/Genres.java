/*
 * Wraps a list of GenreData items in a single data field.
 */
package com.garlemex.object;

import java.util.ArrayList;

public class Genres {

    public ArrayList<GenreData> data;

}
