/*
 * One row of the suggestions list, inflated from its own layout, showing a title, an optional
 * artist, a duration string and a thumbnail. It is checkable through its parent frame. The owning
 * adapter calls every setter each time the row is bound, so no field keeps a value from an earlier
 * row.
 */
package com.zalnelia.views.suggestions;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalnelia.cache.CacheEntityInfo;
import com.zalnelia.core.MediaProxyService;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.CheckableFrameLayout;

public class SuggestionsItemView extends CheckableFrameLayout implements Checkable
{
	private ImageView thumbnailImageView;
	private TextView titleTextView;
	private TextView artistTextView;
	private TextView durationTextView;

	public SuggestionsItemView(Context context)
	{
		this(context, null);
	}

	public SuggestionsItemView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SuggestionsItemView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{
		inflate(context, R.layout.list_item_play_suggestion, this);

		thumbnailImageView = (ImageView) findViewById(R.id.thumbnail);
		titleTextView = (TextView) findViewById(R.id.title);
		artistTextView = (TextView) findViewById(R.id.track_artist);
		durationTextView = (TextView) findViewById(R.id.track_duration);
	}

	public void setTitle(String title)
	{
		titleTextView.setText(title);
	}

	public void setArtist(String artist)
	{
		artistTextView.setText(artist);
		// An empty artist hides the artist line, so such rows show only title and duration.
		boolean missedArtist = StringUtils.isEmpty(artist);
		ViewUtils.setVisible(artistTextView, !missedArtist);
	}

	public void setDuration(String duration)
	{
		durationTextView.setText(duration);
	}

	public void setThumbnail(CacheEntityInfo cacheEntityInfo)
	{
		// Invalid cache entries also go through Picasso, loading a bundled drawable. Because each
		// into() call replaces the earlier request for this ImageView, a reused row's older load
		// cannot land over it.
		if (!cacheEntityInfo.isValid())
		{
			Picasso.with(getContext()).load(R.drawable.musc_suggest_icn).into(thumbnailImageView);
		}
		else
		{
			Uri thumbnailUri = MediaProxyService.getThumbnailServiceUri(cacheEntityInfo);
			// noFade shows the loaded image at once, without Picasso's fade-in.
			Picasso.with(getContext()).load(thumbnailUri).noFade().into(thumbnailImageView);
		}
	}

}
