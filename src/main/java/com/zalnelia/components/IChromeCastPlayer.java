package com.zalnelia.components;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;

public interface IChromeCastPlayer extends IMediaPlayer{

    /**
     * positionMs is in milliseconds, as for seekTo.
     */
    boolean loadMediaInfo(@NonNull MediaInfo mediaInfo, boolean autoplay, long positionMs);

}
