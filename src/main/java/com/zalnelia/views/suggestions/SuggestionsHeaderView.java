/*
 * Header of the suggestions panel, with two faces: track info (one suggestion's title, artist and
 * thumbnail) and a list header with a flipped arrow and another background. The owner fills it
 * through setTitleAndArtist, setThumbnail and setSourceId, and switches faces with
 * setTrackInfoVisible. The ViewSwitcher's displayed child is the only record of which face is up.
 * Arrow clicks and body clicks are wired separately, so a body tap in list mode acts like an arrow
 * tap.
 */
package com.zalnelia.views.suggestions;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.zalnelia.cache.CacheEntityInfo;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.core.MediaProxyService;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;

public class SuggestionsHeaderView extends FrameLayout
{
	private ViewSwitcher viewSwitcher;
	private ImageView thumbnailImageView;
	private ImageView iconImageView;
	private TextView titleTextView;
	private TextView artistTextView;
	private View artistDivider;
	private ImageView arrowImageView;
	/**
	 * Source id of the suggestion shown, read back by the owner to select it or to advance from
	 * it.
	 */
	private String sourceId;

	public SuggestionsHeaderView(Context context)
	{
		this(context, null);
	}

	public SuggestionsHeaderView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SuggestionsHeaderView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{
		inflate(context, R.layout.play_suggestions_header, this);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
		thumbnailImageView = (ImageView) findViewById(R.id.thumbnail);
		iconImageView = (ImageView) findViewById(R.id.icon);
		titleTextView = (TextView) findViewById(R.id.title);
		artistTextView = (TextView) findViewById(R.id.track_artist);
		artistDivider = findViewById(R.id.extraDividerTextView);
		arrowImageView = (ImageView) findViewById(R.id.arrow);

	}

	public void setTitleAndArtist(String title, String artist)
	{
		titleTextView.setText(title);
		artistTextView.setText(artist);

		// The artist text and its divider are hidden together when the artist is empty.
		boolean missedArtist = StringUtils.isEmpty(artist);

		ViewUtils.setVisible(artistTextView,!missedArtist);
		ViewUtils.setVisible(artistDivider,!missedArtist);

		// Text and visibility are already applied before this check, so a caller that catches the
		// exception still has the empty values on screen.
		if (missedArtist && StringUtils.isEmpty(title))
		{
			throw new IllegalArgumentException("empty info");
		}
	}

	public void setThumbnail(CacheEntityInfo cacheEntityInfo)
	{
		// findViewById gives null when the inflated layout has no thumbnail view, and this method
		// then does nothing.
		if (thumbnailImageView == null)
		{
			return;
		}

		// The thumbnail is shown only with the track face up and a valid entry. The image is still
		// loaded or cleared either way, so it is ready when the face changes.
		ViewUtils.setVisible(thumbnailImageView,isTrackInfoVisible() && cacheEntityInfo.isValid());

		if (cacheEntityInfo.isValid())
		{
			Uri thumbnailUri = MediaProxyService.getThumbnailServiceUri(cacheEntityInfo);
			Picasso.with(getContext()).load(thumbnailUri).into(thumbnailImageView);
		}
		else
		{
			// Clearing the image keeps an earlier suggestion's picture from staying on screen.
			thumbnailImageView.setImageDrawable(null);
		}
	}

	/**
	 * Fixed size used both by the header and by the list rows when asking the cache for thumbnail
	 * entries.
	 */
	public CacheFileType getThumbnailSize()
	{
		return CacheFileType.THUMBNAIL_XSMALL;
	}

	public void setTrackInfoVisible(boolean visible)
	{
		// Child 1 is the track-info face and child 0 the list header; isTrackInfoVisible relies on
		// the same index.
		viewSwitcher.setDisplayedChild(visible ? 1 : 0);
		arrowImageView.setRotation(visible ? 0 : 180);
		ViewUtils.setVisible(thumbnailImageView,visible);
		// The background color also tells the two faces apart.
		setBackgroundColor(getResources().getColor(visible ? R.color.bg_suggestion : R.color.bg_suggestion_list));
	}

	/**
	 * Only the arrow gets this listener, which leaves the frame's own click slot for
	 * setOnTrackClickListener.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		arrowImageView.setOnClickListener(listener);
	}

	/**
	 * Installs the frame's real listener. With track info showing, a tap goes to the given
	 * listener; otherwise it is replayed as an arrow click.
	 */
	public void setOnTrackClickListener(final OnClickListener listener)
	{
		super.setOnClickListener(v -> {
			if (isTrackInfoVisible())
			{
				listener.onClick(v);
			}
			else
			{
				arrowImageView.performClick();
			}
		});
	}

	public void setSourceId(String sourceId)
	{
	    this.sourceId = sourceId;
    }

    public String getSourceId()
	{
	    return sourceId;
    }

	private boolean isTrackInfoVisible()
	{
		return viewSwitcher.getDisplayedChild() == 1;
	}
}
