/*
 * Keeps one static copy of the audio player's playlist, plus whether playback was running when it
 * was saved, for other code to read later. saveCurrentPlaylist reads the play state at once. After
 * a 100 ms delay, on a background thread, it either replaces the copy or only moves the copy to
 * the player's current position. The refresh holds the class lock, but the getters read the fields
 * without it.
 */
package com.zalnelia.core;

import android.net.Uri;

import com.zalnelia.components.AudioPlayer;
import com.zalnelia.executor.Executor;
import com.zalnelia.utils.StringUtils;

@Deprecated
public class ServiceCursorHolder {

    private static Playlist savedPlaylist;
    private static boolean isPlaying = false;

    public static void saveCurrentPlaylist() {
        // Read when the method is called, before the delayed refresh, so it can differ from the
        // state at copy time.
        isPlaying = AudioPlayer.getInstance().isPlayingOrPreparing();
        Executor.runInBackgroundAsync(() -> {
            synchronized (ServiceCursorHolder.class) {
                if (needUpdatePlaylist()) {
                    clearSavedPlaylist();
                    savedPlaylist = AudioPlayer.getInstance().getPlaylist().copy();
                } else if (savedPlaylist.getCurrentPosition() != AudioPlayer.getInstance().getPlaylistPosition()) {
                    savedPlaylist.moveToPosition(AudioPlayer.getInstance().getPlaylistPosition());
                }
            }
        }, 100);
    }

    public static void clearSavedPlaylist() {
        if (savedPlaylist != null) {
            savedPlaylist.clear();
            savedPlaylist = null;
        }
    }

    /**
     * True when there is no copy, the sizes differ, either playlist URI is null, or the URIs
     * differ when compared by their string forms.
     */
    private static boolean needUpdatePlaylist() {
        if (savedPlaylist == null || savedPlaylist.size() != AudioPlayer.getInstance().getCount() || savedPlaylist.getPlaylistUri() == null) {
            return true;
        } else {
            Uri playlistUri = AudioPlayer.getInstance().getPlaylistUri();
            return playlistUri == null || !StringUtils.equals(savedPlaylist.getPlaylistUri().toString(), playlistUri.toString());
        }
    }

    public static boolean isSavedPlaylistExists() {
        return savedPlaylist != null;
    }
    
    public static Playlist getSavedPlaylist() {
        return savedPlaylist;
    }

    public static boolean isShuffle() {
        return savedPlaylist != null && savedPlaylist.isShuffleMode();
    }

    public static boolean isPlaying() {
        return isPlaying;
    }

}
