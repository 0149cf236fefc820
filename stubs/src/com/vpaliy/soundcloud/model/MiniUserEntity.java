// Stand-in for com.vpaliy.soundcloud.model.MiniUserEntity (SoundCloud-API client by vpaliy;
// JitPack only, not served): the short user object inside a track, with the field the app reads.
package com.vpaliy.soundcloud.model;

public class MiniUserEntity {

    public String avatar_url;
}
