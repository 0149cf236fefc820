/*
 * Single search operation shared by the wrapper classes.
 */
package com.zalnelia.teltavik;

import com.teltavik.model.SearchResult;

import java.io.IOException;

public interface IWrapper {
    SearchResult findTracks(String query) throws IOException;
}
