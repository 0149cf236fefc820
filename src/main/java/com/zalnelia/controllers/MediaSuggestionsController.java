/*
 * Builds a growing suggestion play-list for the audio player within the current category. When the
 * player reports STATE_PREPARING, the current track is added once, tracked by source id. If no
 * suggestion has been requested for that track yet, one similar track is loaded through
 * LoaderSuggestionsController using the category's saved hash. A loaded suggestion is appended,
 * the player is reopened on the list and ACTION_UPDATE_SUGGESTIONS is broadcast locally. Hashes
 * arrive on a local broadcast and are saved per category. Receivers must be registered and the
 * loader manager set before suggestions flow.
 */
package com.zalnelia.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnelia.components.AudioPlayer;
import com.zalnelia.components.IMediaPlayer;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.MediaPlayerService;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * How it works:
 * 1. When the player starts preparing a track, the track is added to the suggestion play-list
 * 2. A similar track is requested for it
 * 3. The loaded suggestion is added to the play-list
 */
public class MediaSuggestionsController {

    public static final String ACTION_UPDATE_SUGGESTIONS = "action_update_suggestions";
    private static final String TAG = MediaSuggestionsController.class.getName();
    private static final int DEFAULT_HASH_SIZE = 1024;

    private AudioPlayer audioPlayer = AudioPlayer.getInstance();

    /**
     * Source ids already in the play-list, each marked with whether a suggestion request has been
     * made for it; this map prevents both duplicate tracks and repeat requests.
     */
    private final ConcurrentHashMap<String, SuggestionSource> suggestionInPlayList = new ConcurrentHashMap<>(16);
    private ContentsCursor suggestionPlayList = ContentsCursor.createMutableContentsCursor(16);
    /**
     * Source id whose suggestion request is outstanding; it is cleared once either a result or an
     * empty answer arrives.
     */
    private String loadedSourceId;
    private LoaderManager loaderManager;
    private String mCategoryId;
    /**
     * Assigned only in MediaSuggestionsController_.init_, so it is null on an instance created any
     * other way.
     */
    SuggestionsHash suggestionsHash;

    private static class SuggestionSource {
        private String sourceId;
        private boolean isLoadNext;

        public SuggestionSource(String sourceId) {
            this.sourceId = sourceId;
        }
    }

    private final LoaderSuggestionsController.SuggestionsLoadedCallback loadedCallback = new LoaderSuggestionsController.SuggestionsLoadedCallback() {
        @Override
        public void onSuggestionsLoaded(Cursor playSuggestionCursor) {
            // Only the first row of the result is used.
            if (playSuggestionCursor != null && playSuggestionCursor.moveToFirst()) {
                loadedSourceId = null;
                addTrackToPlayList(new ContentsCursor(playSuggestionCursor));
                LocalBroadcastManager.getInstance(PackageUtils.getAppContext()).sendBroadcast(new Intent(ACTION_UPDATE_SUGGESTIONS));
            } else if (!StringUtils.isEmpty(loadedSourceId)) {
                final SuggestionSource source = findSuggestionSource(loadedSourceId);
                loadedSourceId = null;
                if (source != null) {
                    source.isLoadNext = false;
                }
            }
        }
    };
    private final LoaderSuggestionsController loaderSuggestionsController = new LoaderSuggestionsController(loadedCallback);
    private final MediaPlayerService.MediaPlayerReceiver mediaPlayerReceiver = new MediaPlayerService.MediaPlayerReceiver((context, intent) -> {
        if (intent != null) {
            handlingChangeStateMediaPlayer(IMediaPlayer.State.valueOf(intent.getIntExtra("state", -1)));
        }
    });

    private final BroadcastReceiver alikeHashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                final String categoryId = intent.getStringExtra("param_category_id");
                String hash = intent.getStringExtra("param_alike_hash");
                //reset hash if it's very big
                if (hash != null && hash.getBytes().length > DEFAULT_HASH_SIZE) {
                    Log.d(TAG, "clear hash for suggestion");
                    hash = "";
                }

                // Hashes for any category other than the current one are dropped; this check runs
                // after the size reset.
                if (categoryId == null || !StringUtils.equals(categoryId, mCategoryId))
                    return;

                Log.d(TAG, "save hash for suggestion");
                suggestionsHash.put(categoryId, hash);
                suggestionsHash.save();
            }
        }
    };

    public MediaSuggestionsController() {
    }

    public void updatePlayList() {
        audioPlayer.open(suggestionPlayList);
    }

    public void addTrackToPlayList(ContentsCursor playSuggestionCursor) {
        //skip tracks that are already in the play-list
        if (findSuggestionSource(playSuggestionCursor.getSourceId()) == null) {

            SuggestionSource source = new SuggestionSource(playSuggestionCursor.getSourceId());
            suggestionInPlayList.put(source.sourceId, source);
            addTrack(playSuggestionCursor);

            // Reopening the player on the whole list is how it sees the new row.
            updatePlayList();
        }
    }

    public void setCategoryId(final String categoryId) {
        // Setting the same category again changes nothing. Switching discards everything: the
        // source map, the old cursor (closed) and the player's state. The player is then opened on
        // a new empty list.
        if (!StringUtils.equals(categoryId, mCategoryId)) {
            mCategoryId = categoryId;
            suggestionInPlayList.clear();
            suggestionPlayList.close();
            suggestionPlayList = ContentsCursor.createMutableContentsCursor(16);
            audioPlayer.reset();
            audioPlayer.open(suggestionPlayList);
        }
    }

    public void setLoaderManager(LoaderManager loaderManager) {
        this.loaderManager = loaderManager;
    }

    public void registerReceivers() {
        mediaPlayerReceiver.register();

        IntentFilter intentFilter = new IntentFilter(PackageUtils.getPackageName() + "alike_hash");
        LocalBroadcastManager.getInstance(PackageUtils.getAppContext()).registerReceiver(alikeHashReceiver, intentFilter);
    }

    public void unregisterReceivers() {
        mediaPlayerReceiver.unregister();

        LocalBroadcastManager.getInstance(PackageUtils.getAppContext()).unregisterReceiver(alikeHashReceiver);
    }

    private void handlingChangeStateMediaPlayer(IMediaPlayer.State state) {
        // All other states are ignored.
        switch (state) {
            case STATE_PREPARING:
                ContentsCursor cursor = audioPlayer.getCurrentTrack();
                if (cursor != null) {
                    addTrackToPlayList(cursor);
                    loadNextSuggestion(cursor);
                }
                break;
        }
    }

    private void loadNextSuggestion(ContentsCursor contentsCursor) {
        final SuggestionSource source = findSuggestionSource(contentsCursor.getSourceId());
        // Only one request per source: isLoadNext stays true after a successful load, so replaying
        // the same track does not fetch again.
        if (source != null && !source.isLoadNext) {
            loadedSourceId = source.sourceId;
            source.isLoadNext = true;

            String hash = suggestionsHash.getHash(mCategoryId);
            // loaderManager must have been set through setLoaderManager; a repeat of the same
            // source id is filtered again inside load.
            loaderSuggestionsController.load(loaderManager, contentsCursor.getSourceId(), mCategoryId, hash);
        }
    }

    private void addTrack(ContentsCursor contentsCursor) {
        // Copies the suggestion's current row into the list, then positions the list on the
        // player's current source id rather than on the new row.
        suggestionPlayList.openCursor().copyRecordFrom(contentsCursor);

        final String currentSourceId = audioPlayer.getSourceId();
        if (!StringUtils.isEmpty(currentSourceId)) {
            suggestionPlayList.moveToSourceId(currentSourceId);
        }
    }

    private SuggestionSource findSuggestionSource(String sourceId) {
        return suggestionInPlayList.get(sourceId);
    }
}
