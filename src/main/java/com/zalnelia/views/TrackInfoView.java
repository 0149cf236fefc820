/*
 * Shows a track's title on one line and its artist and album on another, inflated from
 * view_track_info. It keeps the raw title and a flag, so getSongTitle can return the title without
 * a file extension when the title came from a file name.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.StringUtils;

/**
 * Custom view, which displays track name and artist\album.
 */
public class TrackInfoView extends FrameLayout {

    private String title;
    private String artist;
    private TextView titleTextView;
    private TextView artistAndAlbumTextView;
    private boolean fileNameAsTitle;

    public TrackInfoView(Context context) {
        this(context, null);
    }

    public TrackInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_track_info, this);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        artistAndAlbumTextView = (TextView) findViewById(R.id.artistAndAlbumTextView);
    }

    public void setTitle(String title, boolean fileNameAsTitle) {
        this.title = title;
        this.fileNameAsTitle = fileNameAsTitle;
        titleTextView.setText(title);
    }

    public void setArtistAndAlbum(String artist, String album) {
        this.artist = artist;
        // If both values are empty, the line is set INVISIBLE, which keeps its space. If both are
        // present, artist_album_format is used; otherwise the non-empty one is shown, e.g. an
        // empty artist with album "Live" shows "Live".
        artistAndAlbumTextView.setVisibility(StringUtils.isEmpty(artist) && StringUtils.isEmpty(album) ? View.INVISIBLE : View.VISIBLE);
        if(!StringUtils.isEmpty(artist) && !StringUtils.isEmpty(album)) {
            artistAndAlbumTextView.setText(getResources().getString(R.string.artist_album_format, artist, album));
        } else {
            artistAndAlbumTextView.setText(StringUtils.isEmpty(artist) ? album : artist);
        }
    }

    public String getArtist() {
        return artist;
    }

    public String getSongTitle() {
        // When setTitle was told the title is a file name, the title is returned through
        // LocalFileUtils.removeExtension; the text on screen is unchanged.
        return fileNameAsTitle ? LocalFileUtils.removeExtension(title) : title;
    }
}
