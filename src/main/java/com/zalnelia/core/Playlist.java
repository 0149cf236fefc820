package com.zalnelia.core;

import android.net.Uri;

import com.zalnelia.prefs.Prefs;
import com.zalnelia.runnable.ObjCallable;
import com.zalnelia.utils.ObjectUtils;
import com.zalnelia.utils.StringUtils;

/**
 * The play queue: a copy of the tracks a cursor listed, and the current track. In shuffle mode
 * the tracks are played in a random order that starts with the track current when shuffling was
 * switched on; positions then count in play order. A move that fails leaves the current track
 * where it was. The shuffle setting is the player's (PlayerPrefs); the repeat mode is applied by
 * the service.
 */
public class Playlist {
    private ContentsCursor cursor;
    private ShuffleContentsCursor shuffleCursor;
    private boolean shuffleMode;
    private Uri playlistUri;

    public Playlist(ContentsCursor cursor) {
        // The saved shuffle setting applies from the start, so a new playlist may begin shuffled.
        shuffleMode = Prefs.getPlayerPrefs().isShuffleMode().get();
        if (cursor != null) {
            updateCursor(cursor, true);
        }
    }

    private Playlist(ContentsCursor cursor, boolean shuffleMode, Uri playlistUri) {
        this.cursor = cursor;
        this.shuffleMode = shuffleMode;
        this.playlistUri = playlistUri;
    }

    private ContentsCursor active() {
        return shuffleCursor != null ? shuffleCursor : cursor;
    }

    /**
     * Replaces the tracks with those of the cursor (copied when copy is set); the cursor's current
     * row becomes the current track.
     */
    public synchronized void updateCursor(ContentsCursor contentsCursor, boolean copy) {
        ContentsCursor newCursor = contentsCursor;
        if (copy) {
            newCursor = contentsCursor.copyCursor();
            // The copy is moved to the source's current row, which becomes the current track.
            newCursor.moveToPosition(contentsCursor.getPosition());
        }
        // Closes the previous tracks and any shuffle wrapper first. Without copy, the playlist
        // holds the caller's cursor from now on, and clear closes it.
        clear();
        cursor = newCursor;
        playlistUri = contentsCursor.getContentsUri();
        if (shuffleMode) {
            shuffle();
        }
    }

    /**
     * True when the cursor lists other tracks than the playlist holds: another source or another
     * number of tracks.
     */
    public synchronized boolean checkFullUpdate(ContentsCursor contentsCursor) {
        // The same uri and the same count count as no change, even when the rows differ or were
        // reordered.
        return cursor == null || size() != contentsCursor.getCount()
                || !ObjectUtils.equals(playlistUri, contentsCursor.getContentsUri());
    }

    /**
     * Appends the cursor's current row as the last track.
     */
    public synchronized void addTrack(ContentsCursor track) {
        if (cursor == null) {
            // The first track also sets the source uri.
            cursor = track.getCurrentRecord();
            playlistUri = track.getContentsUri();
        } else {
            ((MemoryCursor) cursor.getBaseCursor()).copyRecordFrom(track);
        }
        if (shuffleMode) {
            // The play order is rebuilt for each added track. The previous wrapper is dropped, not
            // closed, since closing it would close the list.
            shuffle();
        }
    }

    private void shuffle() {
        // The shuffle wrapper starts its order with the row the list cursor is on.
        shuffleCursor = new ShuffleContentsCursor(cursor);
        shuffleCursor.skipLeakCheck();
    }

    public synchronized boolean isShuffleMode() {
        return shuffleMode;
    }

    public synchronized void setShuffleMode(boolean shuffleMode) {
        if (this.shuffleMode != shuffleMode) {
            this.shuffleMode = shuffleMode;
            // Saved as the player's setting, so the next playlist starts in this mode.
            Prefs.getPlayerPrefs().isShuffleMode().put(shuffleMode);
            // With no tracks only the flag and the setting change; updateCursor or addTrack builds
            // the order later.
            if (cursor != null) {
                if (shuffleMode) {
                    shuffle();
                } else {
                    // The list cursor already stands on the current track; the wrapper is only
                    // dropped, since closing it would close the list too.
                    shuffleCursor = null;
                }
            }
        }
    }

    /**
     * An independent copy in the current play order, at the same position.
     */
    public synchronized Playlist copy() {
        ContentsCursor tracks = getCursor();
        // getCursor already gives the play order, so the copy has no wrapper and keeps the
        // original's positions.
        return new Playlist(tracks, shuffleMode, playlistUri);
    }

    public synchronized void clear() {
        // Closing the shuffle wrapper closes the list it wraps.
        ContentsCursor current = active();
        if (current != null) {
            current.close();
        }
        cursor = null;
        shuffleCursor = null;
        playlistUri = null;
    }

    public synchronized int size() {
        // A closed list counts as empty.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    public synchronized boolean isEmpty() {
        return size() == 0;
    }

    public synchronized int getCurrentPosition() {
        ContentsCursor current = active();
        return current != null ? current.getPosition() : -1;
    }

    public synchronized boolean isValidCurrentTrack() {
        ContentsCursor current = active();
        return current != null && current.isValidCursorState();
    }

    public synchronized String getCurrentSourceId() {
        return isValidCurrentTrack() ? active().getSourceId() : null;
    }

    public synchronized String getCurrentParentSourceId() {
        return isValidCurrentTrack() ? active().getParentId() : null;
    }

    /**
     * A one-row copy of the current track, which the caller closes; null without one.
     */
    public synchronized ContentsCursor getCurrentTrack() {
        return isValidCurrentTrack() ? active().getCurrentRecord() : null;
    }

    public synchronized ContentsCursor getTrackByPosition(int position) {
        ContentsCursor current = active();
        // Out of range, -1 included, gives null. So getPrevTrack on the first track and
        // getNextTrack on the last return null.
        if (current == null || position < 0 || position >= size()) {
            return null;
        }
        int currentPosition = current.getPosition();
        ContentsCursor track = current.moveToPosition(position) ? current.getCurrentRecord() : null;
        // Reading a track moves the shared cursor, so the current track is put back.
        current.moveToPosition(currentPosition);
        return track;
    }

    public synchronized ContentsCursor getNextTrack() {
        return getTrackByPosition(getCurrentPosition() + 1);
    }

    public synchronized ContentsCursor getPrevTrack() {
        return getTrackByPosition(getCurrentPosition() - 1);
    }

    public synchronized ContentsCursor getFirstTrack() {
        return getTrackByPosition(0);
    }

    public synchronized ContentsCursor getLastTrack() {
        return getTrackByPosition(size() - 1);
    }

    /**
     * All tracks in play order, as a copy standing on the current track; the caller closes it.
     */
    public synchronized ContentsCursor getCursor() {
        ContentsCursor current = active();
        if (current == null) {
            return null;
        }
        int position = current.getPosition();
        // The copy belongs to the caller and is moved to the current track.
        ContentsCursor tracks = current.copyCursor();
        tracks.moveToPosition(position);
        return tracks;
    }

    /**
     * The play position of the track, or -1.
     */
    public synchronized int findPosition(String sourceId) {
        ContentsCursor current = active();
        int found = -1;
        if (current != null) {
            int currentPosition = current.getPosition();
            // Stops at the first match, so with duplicate ids the lowest play position wins.
            for (int i = 0; i < size() && found < 0; i++) {
                if (current.moveToPosition(i) && StringUtils.equals(current.getSourceId(), sourceId)) {
                    found = i;
                }
            }
            // The current track is put back however the search ended.
            current.moveToPosition(currentPosition);
        }
        return found;
    }

    public synchronized boolean moveToPosition(int position) {
        return move(c -> c.moveToPosition(position));
    }

    public synchronized boolean moveToFirst() {
        return move(ContentsCursor::moveToFirst);
    }

    public synchronized boolean moveToLast() {
        return move(ContentsCursor::moveToLast);
    }

    public synchronized boolean moveToNext() {
        return move(ContentsCursor::moveToNext);
    }

    public synchronized boolean moveToPrevious() {
        return move(ContentsCursor::moveToPrevious);
    }

    private boolean move(ObjCallable<ContentsCursor, Boolean> move) {
        ContentsCursor current = active();
        if (current == null) {
            return false;
        }
        int position = current.getPosition();
        boolean moved = move.call(current);
        // A failed move may leave the cursor off its row, so the old position is restored.
        if (!moved) {
            current.moveToPosition(position);
        }
        return moved;
    }

    /**
     * The uri the tracks were listed from.
     */
    public synchronized Uri getPlaylistUri() {
        return playlistUri;
    }

    /**
     * Observers of the playlist listen on the uri the tracks were listed from.
     */
    public synchronized Uri getPlaylistNotificationUri() {
        return playlistUri;
    }

    public synchronized boolean isCurrentUri(Uri uri) {
        // Nothing matches while no tracks are loaded, not even a null uri.
        return playlistUri != null && playlistUri.equals(uri);
    }
}
