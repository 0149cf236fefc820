/*
 * Loads the audio player's playlist as a ContentsCursor through a LoaderManager and passes each
 * result to a callback. A content observer on the player's playlist notification uri triggers a
 * reload whenever that uri or a descendant changes. The constructor registers the observer,
 * loadPlaylist starts or restarts loading, and destroy unregisters the observer.
 */
package com.zalnelia.components;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalnelia.adapters.ContentCursorLoader;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.Playlist;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

public class PlaylistController implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "PlaylistController";
    private static final int LOADER_PLAYLIST = 5001;

    private final LoaderManager loaderManager;
    private final Context context;
    private final IAudioPlayerController audioPlayerController;
    private final Callback callback;
    /**
     * new Handler() binds to the constructing thread's Looper, so the controller must be built on
     * a thread that has one; onChange runs on that thread.
     */
    private final ContentObserver playlistContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            loadPlaylist();
        }
    };

    /**
     * Registers the observer at once, so changes can trigger loadPlaylist even before the first
     * explicit load.
     */
    public PlaylistController(Context context, LoaderManager loaderManager, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.loaderManager = loaderManager;
        this.audioPlayerController = AudioPlayer.getInstance();
        updateNotificationUri();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Every id gets a PlaylistLoader; only LOADER_PLAYLIST is used by this class.
        return new PlaylistLoader(
                context,
                audioPlayerController
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The callback is optional. It receives null when the playlist is missing or empty,
        // because the loader returns null then.
        if (callback != null) {
            callback.onPlaylistLoaded((ContentsCursor) data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Creates the loader on the first call and restarts it on later calls, so a changed playlist
     * is read again instead of reusing old data. forceLoad starts loading at once in both cases.
     */
    public synchronized void loadPlaylist() {
        Loader<Cursor> loader = loaderManager.getLoader(LOADER_PLAYLIST);
        if (loader == null) {
            loaderManager.initLoader(LOADER_PLAYLIST, null, this).forceLoad();
        } else {
            loaderManager.restartLoader(LOADER_PLAYLIST, null, this).forceLoad();
        }
    }

    /**
     * Call this when finished; until then, playlist changes keep triggering loads.
     */
    public void destroy() {
        PackageUtils.getContentResolver().unregisterContentObserver(playlistContentObserver);
    }

    /**
     * The true flag also watches descendant uris. A null uri registers nothing.
     */
    public void updateNotificationUri() {
        Uri notificationUri = audioPlayerController.getPlaylistNotificationUri();
        if (notificationUri != null) {
            PackageUtils.getContentResolver().registerContentObserver(notificationUri, true, playlistContentObserver);
        }
    }

    private static class PlaylistLoader extends ContentCursorLoader {
        private IAudioPlayerController audioPlayerController;

        public PlaylistLoader(Context context, IAudioPlayerController audioPlayerController) {
            super(context);
            this.audioPlayerController = audioPlayerController;
        }

        /**
         * Runs on the loader's background thread and reads the player's current playlist at that
         * moment.
         */
        @Override
        public ContentsCursor loadInBackground() {
            Log.i(TAG, "Started loading playlist");
            Playlist playlist = audioPlayerController.getPlaylist();
            if(playlist == null || playlist.isEmpty()) {
                return null;
            }
            return playlist.getCursor();
        }
    }

    public interface Callback {
        void onPlaylistLoaded(ContentsCursor cursor);
    }

}
