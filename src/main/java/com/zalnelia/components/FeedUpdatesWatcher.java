/*
 * Combines four cursor-backed counts (new notifications, active uploads, downloads and favourites)
 * into two flags for a listener. initLoaders registers this object as the callback for four loader
 * ids on a caller-supplied LoaderManager. Each finished cursor updates only the counter for its
 * loader id, and then the listener is told the current state of all four counters.
 */
package com.zalnelia.components;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

@Deprecated
public class FeedUpdatesWatcher implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * The four ids share one LoaderManager and double as switch cases in onLoadFinished, so they
     * must stay distinct.
     */
    private static final int LOADER_ACTIVE_UPLOADS_COUNT = 100;
    private static final int LOADER_ACTIVE_FAVOURITES_COUNT = 101;
    private static final int LOADER_NEW_NOTIFICATIONS_COUNT = 102;
    private static final int LOADER_ACTIVE_DOWNLOADS_COUNT = 103;

    public interface IFeedUpdatesListener {
        void onFeedUpdated(boolean hasUnreadNotifications, boolean hasActiveTasks);
    }

    /**
     * Counters keep their last values between callbacks, so each report combines the latest result
     * of every loader, not just the one that finished.
     */
    private int newNotifications = 0;
    private int activeUploads = 0;
    private int activeDownloads = 0;
    private int activeFavourites = 0;
    private Context context;
    private IFeedUpdatesListener listener;

    public FeedUpdatesWatcher(Context context, IFeedUpdatesListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void initLoaders(LoaderManager loaderManager) {
        loaderManager.initLoader(LOADER_NEW_NOTIFICATIONS_COUNT, null, this);
        loaderManager.initLoader(LOADER_ACTIVE_FAVOURITES_COUNT, null, this);
        loaderManager.initLoader(LOADER_ACTIVE_UPLOADS_COUNT, null, this);
        loaderManager.initLoader(LOADER_ACTIVE_DOWNLOADS_COUNT, null, this);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves all counters unchanged and sends no listener update.
        if(data == null) {
            return;
        }

        int loaderId = loader.getId();
        switch (loaderId) {
            case LOADER_NEW_NOTIFICATIONS_COUNT:
                // Notifications arrive as a single count in the first column of the first row; an
                // empty cursor keeps the previous value.
                if(data.moveToFirst()) {
                    newNotifications = data.getInt(0);
                }
                break;
            case LOADER_ACTIVE_UPLOADS_COUNT:
                // For uploads, downloads and favourites the number of rows is the count itself.
                activeUploads = data.getCount();
                break;
            case LOADER_ACTIVE_DOWNLOADS_COUNT:
                activeDownloads = data.getCount();
                break;
            case LOADER_ACTIVE_FAVOURITES_COUNT:
                activeFavourites = data.getCount();
                break;
        }

        // Example: uploads 2, downloads 0, favourites 0 and notifications 0 give
        // onFeedUpdated(false, true). The listener must be non-null here.
        listener.onFeedUpdated(newNotifications > 0, activeDownloads + activeFavourites + activeUploads > 0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
