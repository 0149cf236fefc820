/*
 * Scans a list of files with the system media scanner one at a time, forwarding each result to an
 * optional listener. scanFile creates a proxy, attaches a new connection to it and connects. On
 * connect the proxy scans the first path, and each completion starts the next one. Scans therefore
 * run in order, and the connection disconnects after the last.
 */
package com.zalnelia.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScannerConnectionCompat {

    public interface OnScanCompletedListener {

        void onScanCompleted(String aFile, Uri aUri);
    }

    public static void scanFile(Context context, String[] aFiles, String[] aMimeTypes, OnScanCompletedListener aClient) {
        ClientProxy client = new ClientProxy(aFiles, aMimeTypes, aClient);
        // The connection is stored on the proxy before connect, because scanNextPath uses it from
        // the callbacks.
        client.mConnection = new MediaScannerConnection(context, client);
        client.mConnection.connect();
    }

    private static class ClientProxy implements MediaScannerConnection.MediaScannerConnectionClient {

        final String[] mPaths;
        final String[] mMimeTypes;
        final OnScanCompletedListener mClient;
        MediaScannerConnection mConnection;
        /**
         * Index of the next path to scan; it starts at 0 and advances once per scan request.
         */
        int mNextPath;

        ClientProxy(String[] aPaths, String[] aMimeTypes, OnScanCompletedListener aClient) {
            mPaths = aPaths;
            mMimeTypes = aMimeTypes;
            mClient = aClient;
        }

        @Override
        public void onMediaScannerConnected() {
            scanNextPath();
        }

        @Override
        public void onScanCompleted(String aPath, Uri aUri) {
            if (mClient != null) {
                mClient.onScanCompleted(aPath, aUri);
            }
            scanNextPath();
        }

        void scanNextPath() {
            // An empty path array disconnects as soon as the connection is made.
            if (mNextPath >= mPaths.length) {
                mConnection.disconnect();
                return;
            }
            // A non-null mime type array is read in parallel with the paths, so it must be at
            // least as long; null lets the scanner infer each type.
            String mimeType = mMimeTypes != null ? mMimeTypes[mNextPath] : null;
            mConnection.scanFile(mPaths[mNextPath], mimeType);
            mNextPath++;
        }
    }
}
