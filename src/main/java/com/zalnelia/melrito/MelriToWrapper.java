/*
 * Wrapper around the imported Api that fetches categories, playlists and songs. The Api is built
 * on first use with the shared HTTP client limited to HTTP/1.1. It is given the client id, device
 * type and version name stored in app properties. Every query method goes through getApi, and
 * instances come from the singleton subclass via getInstance.
 */
package com.zalnelia.melrito;

import android.net.Uri;

import com.melrito.api.Api;
import com.melrito.object.Category;
import com.melrito.object.Playlist;
import com.melrito.object.Song;
import com.zalnelia.client.RestClientUtils;
import com.zalnelia.prefs.Properties_;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.PackageUtils;

import java.io.IOException;

import okhttp3.Protocol;

public class MelriToWrapper {

    //region Constants

    private static final String TAG = MelriToWrapper.class.getSimpleName();

    //endregion

    private Api api;

    //region Properties

    private Api getApi() {
        // Double-checked creation, so concurrent first calls build one Api and later calls skip
        // the lock.
        if (api == null) {
            synchronized (this) {
                if (api == null) {
                    // newBuilder starts from the default client's settings, so limiting protocols
                    // here does not change the shared client.
                    api = new Api(RestClientUtils.getDefaultHttpClient().newBuilder()
                            .protocols(ArrayUtils.toArrayList(Protocol.HTTP_1_1))
                            .build());
                    Properties_ prefs = PackageUtils.getAppProperties();
                    // Properties are read once, at creation, so later property changes do not
                    // reach this Api.
                    api.setClientId(prefs.playoClientId().get());
                    api.setDeviceType(prefs.playoDeviceType().get());
                    api.setVersionName(prefs.playoVersionName().get());
                }
            }
        }
        return api;
    }

    //endregion

    //region Category method

    public Category[] getTopPlaylists() throws IOException {
        // The three category getters differ only in the category name passed to getCategories.
        return getApi().getCategories("trendings");
    }

    public Category[] getGenres() throws IOException {
        return getApi().getCategories("genres");
    }

    public Category[] getMoods() throws IOException {
        return getApi().getCategories("moods");
    }

    //endregion

    //region Playlist methods

    public Playlist[] getCategoryContent(String category, String id) throws IOException {
        return getApi().getCategoryContent(category, id);
    }

    public Song[] getPlayListContent(String category, String playlistId) throws IOException {
        // Returns only the Songs field of the fetched playlist.
        return getApi().getPlayList(category, playlistId).Songs;
    }

    //endregion

    //region Other methods

    public Uri getImageUri(String path) {
        return Api.getImageUri(path);
    }

    //endregion

    //region Instance

    public static MelriToWrapper getInstance() {
        // Always passes the application context.
        return MelriToWrapper_.getInstance_(PackageUtils.getAppContext());
    }

    //endregion
}
