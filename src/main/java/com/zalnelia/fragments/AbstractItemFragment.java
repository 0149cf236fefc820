/*
 * Loads one item's cursor through the fragment's LoaderManager, and each subclass supplies the
 * content Uri for a given source id. onCreate reads the source id from the fragment arguments.
 * onViewCreated then starts loader id 0, which calls back into onCreateLoader to build a
 * ContentCursorLoader for getCursorUri(sourceId). The load-finished and reset callbacks are empty
 * here, so a subclass that needs the cursor must override them.
 */
package com.zalnelia.fragments;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalnelia.adapters.ContentCursorLoader;
import com.zalnelia.utils.Log;

public abstract class AbstractItemFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "AbstractItemFragment";

    public static final String ARG_SOURCE_ID = "source_id";

    private static final int LOADER_ITEM = 0;
    private String sourceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is read without a null check, so the fragment must be created with an
        // arguments bundle. Reading it in onCreate sets sourceId before the view and the loader
        // exist.
        parseArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initLoader();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Application application = getActivity().getApplication();
        // The Uri comes from the sourceId field, not from the args bundle that initLoader passes
        // in.
        return new ContentCursorLoader(application, getCursorUri(sourceId), null, null, null, null);
    }

    protected abstract Uri getCursorUri(String sourceId);

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void parseArguments() {
        sourceId = getArguments().getString(ARG_SOURCE_ID);
    }

    private void initLoader() {
        // With no source id the loader is never started, so onCreateLoader never runs with a null
        // id; only a warning is logged.
        if (sourceId == null) {
            Log.w(TAG, "sourceId not initialized");
            return;
        }
        Bundle args = new Bundle(1);
        args.putString(ARG_SOURCE_ID, sourceId);
        // LoaderManager.initLoader reuses an existing loader with this id instead of creating a
        // new one.
        getLoaderManager().initLoader(LOADER_ITEM, args, this);
    }
}
