/*
 * Shows one catalogue item's contents from the content provider through a single cursor loader,
 * asking the sync service to fetch them on first creation. The intent's source id picks the kind,
 * and its section value picks between the item overview and one whole section; getContentsUri
 * turns both into the URI the loader reads. A content observer restarts the loader whenever rows
 * under that URI change. Taps on rows, buttons and footers open previews, play tracks or start
 * another instance of this screen.
 */
package com.zalnelia.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnelia.adapters.ContentCursorLoader;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.controllers.DiscoveryMenuCallback;
import com.zalnelia.controllers.IBottomPlayer;
import com.zalnelia.core.ComplexViewType;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.recyclerView.ArtistInfoObserver;
import com.zalnelia.recyclerView.IComplexContentsAdapter;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.views.items.ItemsView;

/**
 * A catalogue artist, album or playlist. An artist shows its first tracks, albums and playlists
 * under their headers, and a section's footer opens the whole section; an album or playlist shows
 * its tracks. The contents are fetched through the sync adapter and listed from the provider as
 * they are stored.
 */
public class ArtistActivity extends PreviewableSplitActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, ItemsView.IItemsViewHolder {

    private static final String EXTRA_SOURCE_ID = "source_id";
    private static final String EXTRA_FROM_SEARCH = "from_search";
    /**
     * The footer type of the artist's section shown whole; absent for the artist, album or
     * playlist itself.
     */
    private static final String EXTRA_SECTION = "section";
    private static final int LOADER_ID = 0;

    private String sourceId;
    private boolean fromSearch;
    /**
     * Stays NONE for the item screen; a footer tap sets it for the whole-section screen.
     */
    private ComplexViewType section;
    private IBottomPlayer playerView;
    private IComplexContentsAdapter adapter;
    private ArtistInfoObserver contentsObserver;

    public static void open(Activity activity, String sourceId, boolean fromSearch) {
        open(activity, sourceId, fromSearch, ComplexViewType.NONE);
    }

    /**
     * The section travels as its int value and is turned back with fromInt in onCreate.
     */
    private static void open(Activity activity, String sourceId, boolean fromSearch, ComplexViewType section) {
        activity.startActivity(new Intent(activity, ArtistActivity.class)
                .putExtra(EXTRA_SOURCE_ID, sourceId)
                .putExtra(EXTRA_FROM_SEARCH, fromSearch)
                .putExtra(EXTRA_SECTION, section.getValue()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist);

        Intent intent = getIntent();
        sourceId = intent.getStringExtra(EXTRA_SOURCE_ID);
        fromSearch = intent.getBooleanExtra(EXTRA_FROM_SEARCH, false);
        // A missing extra reads as NONE, the item screen.
        section = ComplexViewType.fromInt(intent.getIntExtra(EXTRA_SECTION, ComplexViewType.NONE.getValue()));

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        playerView = findViewById(R.id.playerView);

        adapter = IComplexContentsAdapter.askFor();
        adapter.setItemsViewHolder(this);
        adapter.setMenuCallback(new DiscoveryMenuCallback(new DiscoveryMenuCallback.IDiscoveryMenuHolder() {
            @Override
            public FragmentActivity getHolderActivity() {
                return ArtistActivity.this;
            }

            @Override
            public ContentsCursor getHolderContentsCursor() {
                return adapter.getContentsCursor();
            }
        }));
        // Retry asks the sync service again; the observer then reloads the list as rows are
        // stored.
        adapter.setRetryClickListener(v -> requestContents());
        // A single list is counted in a header of its own (the section's header sits just above
        // its footer type); the artist's sections bring their headers in the rows.
        if (section != ComplexViewType.NONE) {
            adapter.setCustomHeader(section.getValue() - 1);
        } else if (!isArtist()) {
            adapter.setCustomHeader(ComplexViewType.TRACKS_HEADER.getValue());
        }
        RecyclerView listView = findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter((RecyclerView.Adapter<?>) adapter);

        // The folder's name is looked up off the main thread and set as the title on it; without a
        // folder, the title stays as it is.
        Executor.runInBackgroundAsync(() -> {
            CloudFolder folder = FolderProcessor.getCloudFolder(sourceId, fromSearch, false);
            if (folder != null) {
                Executor.runInUIThreadAsync(this, activity -> activity.setTitle(folder.getName()));
            }
        });

        // Fetching runs only on the first creation of the item screen: a recreated screen keeps
        // what the provider already stored, and a section screen lists rows that its item screen
        // already asked for.
        if (savedInstanceState == null && section == ComplexViewType.NONE) {
            requestContents();
        }
        // Every change under the contents URI restarts the loader, which queries again from
        // scratch; onDestroy unregisters the observer.
        contentsObserver = ArtistInfoObserver.registerIfNeed(null, getContentsUri(), this::restartLoader);
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    protected void onDestroy() {
        contentsObserver.unregister();
        super.onDestroy();
    }

    private boolean isArtist() {
        // The kind follows from the source id alone; anything that is not an artist is handled as
        // an album or playlist folder.
        return CloudObject.isDeezerArtistsSourceId(sourceId);
    }

    private void requestContents() {
        if (isArtist()) {
            SyncService.updateArtistInfo(sourceId, fromSearch);
        } else {
            SyncService.syncFolderContents(sourceId, fromSearch, true, true);
        }
    }

    private Uri getContentsUri() {
        // The footer types map to their sections; NONE, and any other type such as an artist
        // footer, falls to the default, which lists the artist overview or the folder's tracks.
        switch (section) {
            case TRACKS_FOOTER:
                return ContentsTable.CONTENT_URI(sourceId, fromSearch, PlayListsTable.PlayListContentType.TRACKS_ONLY, null);
            case ALBUMS_FOOTER:
                return PlayListsTable.CONTENT_ALBUMS_TYPE_URI(sourceId, fromSearch);
            case PLAYLIST_FOOTER:
                return PlayListsTable.CONTENT_PLAYLISTS_TYPE_URI(sourceId, fromSearch);
            default:
                return isArtist() ? ContentsTable.ARTIST_CONTENT_URI(sourceId, fromSearch) : ContentsTable.CONTENT_URI(sourceId, fromSearch);
        }
    }

    private void restartLoader() {
        // Skipped while finishing, since the observer can still call back until onDestroy
        // unregisters it.
        if (!isFinishing()) {
            getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerView.update();
    }

    @Override
    public void onBackPressed() {
        // The player panel gets the back press first and consumes it when it handles it itself.
        if (playerView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public ContentsCursor getContentsCursor() {
        return adapter.getContentsCursor();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The URI is computed at each creation, so a restart reads the current section again; no
        // projection, selection or sort order is passed.
        return new ContentCursorLoader(this, getContentsUri(), null, null, null, null);
    }

    /**
     * An empty list keeps the header's progress until the contents arrive, or offers a retry
     * while offline.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        boolean empty = adapter.getCount() == 0;
        adapter.showPlaceholder(empty);
        // No connection is flagged only for an empty list, so a stored list still shows while
        // offline.
        adapter.setNoConnection(empty && !CheckConnectionUtils.isOnline());
        adapter.redrawAllItems();
        // Lets the base activity know that the listed cursor changed.
        notifyDataCursorChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The adapter drops the cursor that the loader is about to close.
        adapter.swapCursor(null);
    }

    // -- ItemsView.IItemsViewHolder

    @Override
    public void onItemSelected(View view, int position) {
        ContentsCursor cursor = adapter.getContentsCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        // Tracks open in the preview with the cursor at the tapped row; anything else opens its
        // own screen of this kind, with no section.
        if (cursor.isFile()) {
            openPreview(cursor);
        } else {
            open(this, cursor.getSourceId(), cursor.isFromSearch());
        }
    }

    @Override
    public void onItemButtonClicked(View view, int position, boolean isFile, String itemSourceId, int buttonId) {
        ContentsCursor cursor = adapter.getContentsCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            // Every button of a row plays it; the view, button id and source id arguments are not
            // consulted.
            ContentsLogic.getInstance().play(cursor);
        }
    }

    @Override
    public void onItemFooterSelected(int viewType) {
        // Opens the same item again with the footer's type as its section; that screen does not
        // fetch but lists from the provider.
        open(this, sourceId, fromSearch, ComplexViewType.fromInt(viewType));
    }

    @Override
    public void onItemHeaderSelected(String header) {
    }

    /**
     * This list offers no multiple selection, per-row progress, loading state or favourites
     * button.
     */
    @Override
    public boolean allowMultipleSelection(String itemId, boolean isFile) {
        return false;
    }

    @Override
    public boolean showProgress(String itemSourceId, boolean isFile) {
        return false;
    }

    @Override
    public long showContentLoading(String itemSourceId, boolean isFile) {
        return 0;
    }

    @Override
    public boolean showFavouritesButton(int position) {
        return false;
    }

    @Override
    public void onItemProgressCancelled(int position) {
    }
}
