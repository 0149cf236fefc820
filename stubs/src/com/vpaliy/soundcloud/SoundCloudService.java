// Stand-in for com.vpaliy.soundcloud.SoundCloudService (SoundCloud-API client by vpaliy; JitPack
// only, not served): the Retrofit service, with the one call the app makes.
package com.vpaliy.soundcloud;

import com.vpaliy.soundcloud.model.TrackEntity;

import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface SoundCloudService {

    /** GET tracks with the options of a TrackEntity.Filter (q, genres, offset, limit). */
    @GET("tracks")
    Single<List<TrackEntity>> searchTracks(@QueryMap Map<String, Object> options);
}
