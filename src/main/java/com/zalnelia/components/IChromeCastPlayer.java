package com.zalnelia.components;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;

public interface IChromeCastPlayer extends IMediaPlayer{

    /**
     * positionInSeconds is in seconds, unlike seekTo, which takes milliseconds.
     */
    boolean loadMediaInfo(@NonNull MediaInfo mediaInfo, boolean autoplay, long positionInSeconds);

}
