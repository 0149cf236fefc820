/*
 * Video player control contract that can be bound to an optional player view and is given a source
 * id together with a uri.
 */
package com.zalnelia.components;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.zalnelia.views.IVideoPlayerView;

public interface IBaseVideoPlayer extends IMediaPlayerController {

    String CAST_NAMESPACE = "urn:x-cast:com.lanvilor";

    void setVideoPlayerView(@Nullable IVideoPlayerView videoPlayerView);

    void setDataSource(String sourceId, Uri uri);
}
