/*
 * Suggestions panel: a sliding panel holding a header and a list, both fed from one
 * ContentsCursor. It starts hidden and disabled, and is revealed once, header sliding up, the
 * first time setCursor gets a non-empty cursor. While the header shows track info, MessageHandler
 * advances it every seven seconds, wrapping to the first row, and each updateHeader call queues
 * the next step. Tapping the header or a row moves the cursor to that row, hands it to the
 * Callback and collapses the panel.
 */
package com.zalnelia.views.suggestions;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalnelia.cache.CacheEntityInfo;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.StringUtils;

import java.lang.ref.WeakReference;

public class SuggestionsView extends FrameLayout
{
	/**
	 * Queues and cancels the header rotation steps.
	 */
	private final MessageHandler handler = new MessageHandler(this);
	private SlidingPanel slidingPanel;
	private SuggestionsHeaderView headerView;
	private SuggestionsAdapter suggestionsAdapter;
	private Callback callback;
	/**
	 * Guards the one-time reveal so that later cursor updates don't replay the show animation.
	 */
	@SuppressWarnings("all")
	private boolean cursorLoaded;

	public SuggestionsView(Context context)
	{
		this(context, null);
	}

	public SuggestionsView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SuggestionsView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		inflate(context, R.layout.view_suggestions, this);
		ListView listView = (ListView) findViewById(R.id.listView);
		headerView = (SuggestionsHeaderView) findViewById(R.id.header);
		slidingPanel = (SlidingPanel) findViewById(R.id.sliding_layout);
		slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener()
		{
			@Override
			public void onPanelSlide(View view, float offset)
			{
				// At offset 0 the panel is collapsed. For example, 0.1 keeps the track face and
				// 0.2 switches to the list header, so the face flips early in the slide.
				headerView.setTrackInfoVisible(offset < 0.15);
			}

			@Override
			public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState from, SlidingUpPanelLayout.PanelState to)
			{
				// The end states force a face whatever the last slide offset was; other states
				// keep what onPanelSlide set.
				switch (to)
				{
					case EXPANDED:
						headerView.setTrackInfoVisible(false);
						break;
					case COLLAPSED:
						headerView.setTrackInfoVisible(true);
						break;
					default:
						break;
				}
			}
		});

		// Header taps select by source id, since the header follows its shown suggestion by id.
		// forced is true here and false for list taps.
		headerView.setOnTrackClickListener(v -> notifySuggestionSelected(headerView.getSourceId(), true));
		headerView.setTrackInfoVisible(true);

		suggestionsAdapter = new SuggestionsAdapter(context);
		listView.setAdapter(suggestionsAdapter);
		listView.setOnItemClickListener((parent, itemView, pos, itemId) ->
				notifySuggestionSelected(pos, false));
		setVisibility(View.GONE);
		setEnabled(false);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		handler.removeMessages();
		super.onDetachedFromWindow();
	}

	@SuppressWarnings("all")
	public void setCursor(ContentsCursor cursor)
	{
		// The adapter is updated before the count check, so the list also reflects a null or empty
		// cursor.
		suggestionsAdapter.updateCursor(cursor);

		if (cursor != null && cursor.getCount() > 0)
		{
			// Each non-empty cursor restarts the header rotation from row 0.
			updateHeader(0);

			if (!cursorLoaded)
			{
				cursorLoaded = true;
				setEnabled(true);
				setVisibility(VISIBLE);
				// The header starts one header height below and animates to 0 over 500 ms.
				headerView.setTranslationY(getResources().getDimensionPixelSize(R.dimen.header_height));
				headerView.animate().translationY(0).setDuration(500).start();
			}
		}
		else
		{
			// With no rows the panel only collapses; visibility is left as it was.
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
	}

	public void setCallback(Callback callback)
	{
		this.callback = callback;
	}

	/**
	 * Fills the header from the row at the given position. It queues the next rotation step even
	 * when that row can't be read.
	 */
	private void updateHeader(int position)
	{
		ContentsCursor cursor = suggestionsAdapter.getCursor();
		if (cursor != null && cursor.moveToPosition(position))
		{
			headerView.setTitleAndArtist(getTitle(cursor), cursor.getId3Artist());
			// Same thumbnail size as the list rows, taken from getThumbnailSize.
			CacheEntityInfo cacheEntityInfo = FileCache.getInstance().getCacheEntityInfo(cursor.getSourceId(), headerView.getThumbnailSize(), CacheType.SEARCH);
			headerView.setThumbnail(cacheEntityInfo);

            headerView.setSourceId(cursor.getSourceId());
		}

		handler.requestNextTrackDelayed();
	}

	/**
	 * Falls back to the row's name when the ID3 title is empty.
	 */
	private String getTitle(ContentsCursor cursor)
	{
		String title = cursor.getId3Title();
		return StringUtils.isEmpty(title) ? cursor.getName() : title;
	}

	/**
	 * List-tap path: the pending rotation is cancelled before the callback and stays off until
	 * updateHeader runs again, for example from setCursor.
	 */
	private void notifySuggestionSelected(int position, boolean forced)
	{
		if(callback == null)
		{
			return;
		}

		ContentsCursor cursor = suggestionsAdapter.getCursor();
		// A closed cursor, or a position the cursor can't reach, selects nothing.
		if(cursor != null && !cursor.isClosed() && cursor.moveToPosition(position))
		{
			handler.removeMessages();
			callback.onSuggestionSelected(cursor, forced);

			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
	}

	/**
	 * Header-tap path: the cursor is positioned by source id. The pending rotation message stays
	 * queued.
	 */
	private void notifySuggestionSelected(String sourceId, boolean forced)
	{
		if(callback == null)
		{
			return;
		}

		ContentsCursor cursor = suggestionsAdapter.getCursor();
		if(cursor != null && !cursor.isClosed() && cursor.moveToSourceId(sourceId))
		{
			callback.onSuggestionSelected(cursor, forced);
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
	}

	private class SuggestionsAdapter extends CursorAdapter
	{
		public SuggestionsAdapter(Context context)
		{
			// Starts with no cursor and no auto-requery; rows arrive only through updateCursor.
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return new SuggestionsItemView(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			SuggestionsItemView itemView = (SuggestionsItemView) view;
			ContentsCursor trackCursor = (ContentsCursor) cursor;

			String title = getTitle(trackCursor);
			String artist = trackCursor.getId3Artist();

			CacheEntityInfo cacheEntityInfo = FileCache.getInstance().getCacheEntityInfo(trackCursor.getSourceId(), headerView.getThumbnailSize(), CacheType.SEARCH);

			itemView.setTitle(title);
			itemView.setArtist(artist);
			// The duration arrives in seconds and is shown as formatted time text.
			itemView.setDuration(ConvertUtils.secondsToTime(trackCursor.getId3Duration()));
			itemView.setThumbnail(cacheEntityInfo);
		}

		/**
		 * An equal cursor leaves the adapter untouched. Any other cursor goes to changeCursor,
		 * which swaps it in and closes the old one.
		 */
		public void updateCursor(Cursor cursor)
		{
			ContentsCursor current = getCursor();

			if ((cursor != null)
					&& (current != null)
					&& cursor.equals(current))
			{
				return;
			}

			super.changeCursor(cursor);
		}

		/**
		 * Narrows the type for callers; every cursor handed to this adapter must be a
		 * ContentsCursor.
		 */
		@Override
		public ContentsCursor getCursor()
		{
			return (ContentsCursor)super.getCursor();
		}

	}

	/**
	 * Holds the view only weakly, so a queued message does not keep a discarded view alive. Once
	 * the view is gone, handleMessage does nothing.
	 */
	private static class MessageHandler extends Handler
	{
		private static final int MESSAGE_NEXT_SUGGESTION = 0;
		/**
		 * 7000 ms between header rotation steps.
		 */
		private static final int DEFAULT_DELAY = 7 * 1000;
		private final WeakReference<SuggestionsView> mView;

		MessageHandler(SuggestionsView view)
		{
			mView = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SuggestionsView suggestionsView = mView.get();

			if (suggestionsView != null && suggestionsView.suggestionsAdapter != null
					&& msg.what == MESSAGE_NEXT_SUGGESTION) {
				ContentsCursor contentsCursor = suggestionsView.suggestionsAdapter.getCursor();
                String sourceId = suggestionsView.headerView.getSourceId();

				// Finds the shown row by id, then steps to the next one, or wraps to the first
				// after the last. With 3 rows and position 2 shown, moveToNext fails and
				// moveToFirst gives position 0; updateHeader then queues the next step.
				if (contentsCursor != null && sourceId != null && contentsCursor.moveToSourceId(sourceId) &&
						(contentsCursor.moveToNext() || contentsCursor.moveToFirst())) {
					suggestionsView.updateHeader(contentsCursor.getPosition());
				}
			}
		}

		public void requestNextTrackDelayed()
		{
			// Clearing first keeps at most one rotation step queued.
			removeMessages();
			sendEmptyMessageDelayed(MESSAGE_NEXT_SUGGESTION, DEFAULT_DELAY);
		}

		public void removeMessages()
		{
			removeMessages(MESSAGE_NEXT_SUGGESTION);
		}
	}

	/**
	 * Receives the cursor already on the chosen row; forced is true for header taps and false for
	 * list taps.
	 */
	public interface Callback
	{
		void onSuggestionSelected(ContentsCursor trackCursor, boolean forced);
	}
}
