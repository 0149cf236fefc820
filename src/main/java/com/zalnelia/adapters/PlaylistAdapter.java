/*
 * Builds a PlaylistItemView for each row and fills it from the cursor read as ContentsCursor; the
 * Callback answers which source id is current and whether playback is running. The cursor set must
 * be a ContentsCursor, since both bindView and getCursor cast to it.
 */
package com.zalnelia.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.zalnelia.core.ContentsCursor;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.views.PlaylistItemView;

/**
 * Rows of the player's playlist: title, number, artist and album, duration; the current track
 * shows the equalizer, animated while the player plays.
 */
public class PlaylistAdapter extends CursorAdapter {

    private final Callback callback;

    public PlaylistAdapter(Context context, Callback callback) {
        // Starts with no cursor and without auto-requery, so rows appear only once a cursor is
        // swapped or changed in.
        super(context, null, false);
        this.callback = callback;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new PlaylistItemView(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        PlaylistItemView itemView = (PlaylistItemView) view;
        ContentsCursor trackCursor = (ContentsCursor) cursor;

        itemView.setTitle(trackCursor.getId3TitleIfExists());
        // Numbers come from the row position, so the first row shows 1.
        itemView.setTrackNumber(trackCursor.getPosition() + 1);
        itemView.setArtistAndAlbum(trackCursor.getId3Artist(), trackCursor.getId3Album());
        itemView.setDuration(ConvertUtils.secondsToTime(trackCursor.getId3Duration()));

        boolean current = callback.isCurrent(trackCursor.getSourceId());
        itemView.setCurrent(current);
        // A row animates only when it is current and the player is playing.
        itemView.setPlaying(current && callback.isPlaying());
    }

    @Override
    public ContentsCursor getCursor() {
        return (ContentsCursor) super.getCursor();
    }

    public interface Callback {
        boolean isCurrent(String sourceId);

        boolean isPlaying();
    }
}
