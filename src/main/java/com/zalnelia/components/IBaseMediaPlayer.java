package com.zalnelia.components;

import android.net.Uri;

/**
 * Интерфейс плеера без управления
 */
public interface IBaseMediaPlayer extends IMediaPlayer{
    /**
     * Sets the source for a player that has no playlist control.
     */
    void setDataSource(Uri uri);
}
