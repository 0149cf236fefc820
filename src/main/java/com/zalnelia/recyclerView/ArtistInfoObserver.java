/*
 * Watches one content URI and its descendants and runs a callback on each change. registerIfNeed
 * returns the existing observer if it watches the same URI, replaces it if it watches a different
 * one, and returns null for a null URI. unregister detaches the observer and drops its callback.
 */
package com.zalnelia.recyclerView;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

public class ArtistInfoObserver extends ContentObserver {

    private Uri uri;
    private Runnable callback;

    public ArtistInfoObserver(Uri uri, Runnable callback) {
        // new Handler() binds to the Looper of the calling thread, so onChange is delivered on
        // that thread.
        super(new Handler());
        this.uri = uri;
        this.callback = callback;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (callback != null){
            callback.run();
        }
    }

    public static ArtistInfoObserver registerIfNeed(ArtistInfoObserver artistInfoObserver, Uri artistUri, Runnable callback){
        if (artistUri == null){
            return null;
        }

        if (artistInfoObserver != null){
            // URIs are compared by their string form.
            if (StringUtils.equals(artistInfoObserver.getUri().toString(), artistUri.toString())){
                return artistInfoObserver;
            } else {
                artistInfoObserver.unregister();
            }
        }

        ArtistInfoObserver observer = new ArtistInfoObserver(artistUri, callback);
        PackageUtils.getContentResolver().registerContentObserver(artistUri, true, observer);
        return observer;
    }

    public void unregister(){
        // Cleared before unregistering, so a change already queued on the handler runs nothing.
        callback = null;
        PackageUtils.getContentResolver().unregisterContentObserver(this);
    }
}
