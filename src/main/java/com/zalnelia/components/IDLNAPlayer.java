/*
 * Media player whose source is set as a plain uri string.
 */
package com.zalnelia.components;

public interface IDLNAPlayer extends IMediaPlayer {

    void setDataSource(String uri);
}
