/*
 * Wraps an HTTP music-catalogue client so the app can search, browse and page through albums,
 * artists, playlists, tracks, radios and genres. Each public method passes its arguments unchanged
 * to a single lazily built Api instance and returns its result or IOException as is. The Api is
 * created on first use with the shared default HTTP client and reused afterwards. Callers get the
 * app-wide instance through getInstance.
 */
package com.zalnelia.deezer;

import com.garlemex.api.Api;
import com.garlemex.object.Albums;
import com.garlemex.object.Artist;
import com.garlemex.object.Artists;
import com.garlemex.object.Genres;
import com.garlemex.object.Playlists;
import com.garlemex.object.Radios;
import com.garlemex.object.Tracks;
import com.zalnelia.client.RestClientUtils;
import com.zalnelia.utils.PackageUtils;

import java.io.IOException;

public class DeezerWrapper {

    /**
     * Null until the first getApi call; every public method reads it only through getApi.
     */
    private Api api;

    /**
     * Double-checked creation: the unlocked null test skips the lock once the client exists, and
     * the second test inside the lock stops two threads that both saw null from each building an
     * Api.
     */
    private Api getApi() {
        if (api == null) {
            synchronized (this) {
                if (api == null) {
                    api = new Api(RestClientUtils.getDefaultHttpClient());
                }
            }
        }
        return api;
    }

    /**
     * Delegates to the DeezerWrapper_ singleton with the application context, so all callers share
     * one wrapper and its single Api.
     */
    public static DeezerWrapper getInstance() {
        return DeezerWrapper_.getInstance_(PackageUtils.getAppContext());
    }

    /**
     * offset and limit are handed to the Api untouched; any range checks or paging rules are the
     * Api's.
     */
    public Albums findAlbums(String query, int offset, int limit) throws IOException {
        return getApi().findAlbums(query, offset, limit);
    }

    public Artists findArtists(String query, int offset, int limit) throws IOException {
        return getApi().findArtists(query, offset, limit);
    }

    public Playlists findPlaylists(String query, int offset, int limit) throws IOException {
        return getApi().findPlaylists(query, offset, limit);
    }

    public Artist getArtist(String artistId) throws IOException {
        return getApi().getArtist(artistId);
    }

    public Albums getArtistAlbums(String artistId, int offset, int limit) throws IOException {
        return getApi().getArtistAlbums(artistId, offset, limit);
    }

    public Playlists getArtistPlaylists(String artistId, int offset, int limit) throws IOException {
        return getApi().getArtistPlaylists(artistId, offset, limit);
    }

    public Tracks getArtistTracks(String artistId, int offset, int limit) throws IOException {
        return getApi().getArtistTracks(artistId, offset, limit);
    }

    public Tracks getArtistTopTracks(String artistId, int offset, int limit) throws IOException {
        return getApi().getArtistTopTracks(artistId, offset, limit);
    }

    public Tracks getAlbumTracks(String albumId, int offset, int limit) throws IOException {
        return getApi().getAlbumTracks(albumId, offset, limit);
    }

    public Tracks getPlaylistTracks(String playlistId, int offset, int limit) throws IOException {
        return getApi().getPlaylistTracks(playlistId, offset, limit);
    }

    /**
     * The first response may say its lists still need loading; in that case a second request
     * replaces it, so callers get either the first result or the full lists, never a merge of the
     * two.
     */
    public Radios getTopRadio() throws IOException {
        Radios radios = getApi().getTopRadio();
        if (radios.needLoadLists()) {
            radios = getApi().getTopRadioLists();
        }
        return radios;
    }

    public Tracks getRadioTracks(String radioId, int offset, int limit) throws IOException {
        return getApi().getRadioTracks(radioId, offset, limit);
    }

    public Artists findTopArtists(int offset, int limit) throws IOException {
        return getApi().findTopArtists(offset, limit);
    }

    public Albums findTopAlbums(int offset, int limit) throws IOException {
        return getApi().findTopAlbums(offset, limit);
    }

    public Playlists findTopPlaylists(int offset, int limit) throws IOException {
        return getApi().findTopPlaylists(offset, limit);
    }

    public Genres findGenres() throws IOException {
        return getApi().findGenres();
    }

}
