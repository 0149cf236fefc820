/*
 * Audio player control contract that adds playlist navigation, repeat and shuffle settings, player
 * type selection and track lookup to the base media-player controller.
 */
package com.zalnelia.components;

import android.net.Uri;

import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.PlayerType;
import com.zalnelia.core.Playlist;

public interface IAudioPlayerController extends IMediaPlayerController{

    void open(ContentsCursor cursor);

    boolean firstTrack();

    boolean previousTrack();

    boolean previousTrack(boolean allowRepeat);

    boolean nextTrack();

    boolean nextTrack(boolean allowRepeat);

    boolean lastTrack();

    int getCount();

    Playlist getPlaylist();

    boolean hasPlaylist();

    Uri getPlaylistUri();

    /**
     * PlaylistController watches this uri with a content observer to reload the playlist; a null
     * value means nothing is observed.
     */
    Uri getPlaylistNotificationUri();

    RepeatMode getRepeatMode();

    void setRepeatMode(RepeatMode repeatMode);

    void setPlayerType(PlayerType playerType);

    boolean isShuffleMode();

    void setShuffleMode(boolean shuffleMode);

    PlayerType getPlayerType();

    ContentsCursor getTrackByPosition(int position);

    ContentsCursor getCurrentTrack();

    void addTrackToPlayList(ContentsCursor cursor);

    boolean isCurrentUri(Uri uri);
}
