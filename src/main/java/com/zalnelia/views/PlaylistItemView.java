/*
 * Row view for one playlist entry. It inflates its layout in the constructor, caches the child
 * views, and exposes setters for the title, number, duration, artist and album. Marking a row as
 * current swaps the track number for the equalizer and sets the checkable checked state.
 * setPlaying separately starts or stops the equalizer animation.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;

public class PlaylistItemView extends CheckableFrameLayout implements Checkable {
    private TextView titleTextView;
    private TextView numberTextView;
    private TextView durationTextView;
    private TextView artistTextView;
    private TextView albumTextView;
    private EqualizerView equalizerView;
    private View infoSeparatorView;

    public PlaylistItemView(Context context) {
        // Every constructor chains down to the three-argument one, so init inflates the layout
        // exactly once.
        this(context, null);
    }

    public PlaylistItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaylistItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.list_item_playlist, this);
        titleTextView = (TextView) findViewById(R.id.title);
        numberTextView = (TextView) findViewById(R.id.playlist_number);
        artistTextView = (TextView) findViewById(R.id.track_artist);
        albumTextView = (TextView) findViewById(R.id.track_album);
        durationTextView = (TextView) findViewById(R.id.track_duration);
        infoSeparatorView = findViewById(R.id.extraDividerTextView);
        equalizerView = (EqualizerView) findViewById(R.id.now_playing);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setTrackNumber(int trackNumber) {
        numberTextView.setText(String.valueOf(trackNumber));
    }

    /**
     * An empty field is hidden, and the separator shows only when both fields are present. For
     * example, an artist with an empty album shows just the artist and no separator.
     */
    public void setArtistAndAlbum(String artist, String album) {
        artistTextView.setText(artist);
        albumTextView.setText(album);
        boolean showArtist = !StringUtils.isEmpty(artist);
        boolean showAlbum = !StringUtils.isEmpty(album);
        ViewUtils.setVisible(artistTextView, showArtist);
        ViewUtils.setVisible(albumTextView, showAlbum);
        ViewUtils.setVisible(infoSeparatorView, showArtist && showAlbum);
    }

    public void setDuration(String duration) {
        durationTextView.setText(duration);
    }

    /**
     * The number and the equalizer are shown one at a time. The checked state follows isCurrent.
     */
    public void setCurrent(boolean isCurrent) {
        ViewUtils.setVisible(numberTextView, !isCurrent);
        ViewUtils.setVisible(equalizerView, isCurrent);
        setChecked(isCurrent);
    }

    /**
     * This only controls the animation, not visibility, so the equalizer is seen only after
     * setCurrent(true).
     */
    public void setPlaying(boolean isPlaying) {
        if (isPlaying) {
            equalizerView.startAnimate();
        } else {
            equalizerView.stopAnimate();
        }
    }
}
