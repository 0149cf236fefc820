/*
 * Shows the audio player's current playlist in a list, highlights the entry whose source id
 * matches the player's, and opens a preview in the host activity when an entry is tapped.
 * PlaylistController loads the playlist and delivers a cursor that is swapped into the adapter; a
 * null or empty cursor finishes the activity. While resumed, the fragment listens on the event bus
 * and through a media player receiver, refreshing the list and scrolling to the current entry.
 * Playlist change events become a content-change notification on the player's playlist URI.
 */
package com.zalnelia.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.squareup.otto.Subscribe;
import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.adapters.PlaylistAdapter;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.events.PlaylistChangedEvent;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.components.PlaylistController;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.MediaPlayerService;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.platform.NotifyChangeController;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.views.ToolbarWithActionMode;

public class PlaylistFragment extends FixingPrepareOptionsMenuFragment implements IContentFragment {

    /**
     * Shared player singleton that supplies the current source id, the playing state and the
     * playlist notification URI.
     */
    AudioPlayer audioPlayer = AudioPlayer.getInstance();

    private ListView playlistListView;
    private PlaylistAdapter playlistAdapter;
    private String selectedSourceId;
    private PlaylistController playlistController;

    /**
     * Player broadcasts refresh the list and scroll position; the receiver is registered in
     * onResume and unregistered in onPause.
     */
    private final MediaPlayerService.MediaPlayerReceiver mediaPlayerReceiver =
            new MediaPlayerService.MediaPlayerReceiver((context, intent) -> updatePlaylistAndScroll());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        playlistListView = (ListView) view.findViewById(R.id.listView);

        ToolbarWithActionMode toolbarWithActionMode = (ToolbarWithActionMode) view.findViewById(R.id.toolbarWithActionMode);
        toolbarWithActionMode.getToolbar().setNavigationOnClickListener(v -> getActivity().onBackPressed());

        // Created here but not started. Loading begins in onActivityCreated after the adapter
        // exists, because updatePlaylist calls swapCursor on it.
        playlistController = new PlaylistController(getActivity(), getLoaderManager(), cursor -> updatePlaylist(cursor));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        playlistController.destroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();

        selectedSourceId = audioPlayer.getSourceId();

        // The callback reads the player's state on each call, so the highlight and the playing
        // indicator follow the player without any state stored here.
        playlistAdapter = new PlaylistAdapter(activity, new PlaylistAdapter.Callback() {
            @Override
            public boolean isCurrent(String sourceId) {
                return StringUtils.equals(sourceId, getSelectedSourceId());
            }

            @Override
            public boolean isPlaying() {
                return audioPlayer.isPlaying();
            }
        });
        playlistListView.setAdapter(playlistAdapter);
        // Moves the adapter's shared cursor to the tapped row and hands that same cursor to the
        // host, which is cast to IPreviewableActivity.
        playlistListView.setOnItemClickListener((parent, view, position, id) -> {
            ContentsCursor cursor = getContentsCursor();
            cursor.moveToPosition(position);
            ((IPreviewableActivity) getActivity()).openPreview(cursor);
        });

        playlistController.loadPlaylist();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration mirrors onPause; the refresh catches up on player changes that happened
        // while paused.
        BusProvider.getInstance().register(this);
        mediaPlayerReceiver.register();
        updatePlaylistAndScroll();
    }

    @Override
    public void onPause() {
        mediaPlayerReceiver.unregister();
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onPlaylistChanged(PlaylistChangedEvent event) {
        Uri uri = getContentsUri();
        if (uri != null) {
            NotifyChangeController.getInstance().notifyChange(uri);
        }
    }

    private void updatePlaylist(ContentsCursor contentsCursor) {
        // An empty playlist closes the host activity instead of showing an empty list.
        if (contentsCursor == null || contentsCursor.getCount() == 0) {
            getActivity().finish();
            return;
        }
        playlistAdapter.swapCursor(contentsCursor);
        updatePlaylistAndScroll();

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof IPreviewableActivity) {
            ((IPreviewableActivity) activity).notifyDataCursorChanged();
        }
    }

    @Override
    public boolean allowToBack() {
        return false;
    }

    @Override
    public boolean hasSearchButton() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public ContentsCursor getContentsCursor() {
        return playlistAdapter.getCursor();
    }

    @Override
    public Uri getContentsUri() {
        return audioPlayer.getPlaylistNotificationUri();
    }

    @Override
    public String getSelectedSourceId() {
        return audioPlayer.getSourceId();
    }

    @Override
    public void setSelectedSourceId(String sourceId) {
        updatePlaylistAndScroll();
    }

    private void updatePlaylistAndScroll() {
        // Does nothing until the adapter and its cursor exist. It redraws the rows and scrolls
        // only when the user-visible hint is set and the player's source id is found in the cursor
        // (position 0 or more). The scroll is posted so it runs after the list handles the data
        // change.
        if (playlistAdapter != null) {
            ContentsCursor cursor = playlistAdapter.getCursor();
            if (cursor == null) {
                return;
            }
            playlistAdapter.notifyDataSetChanged();

            if (getUserVisibleHint()) {
                int position = cursor.getSourceIdPosition(getSelectedSourceId());
                if (position >= 0) {
                    playlistListView.post(() -> playlistListView.smoothScrollToPosition(position));
                }
            }
        }
    }
}
