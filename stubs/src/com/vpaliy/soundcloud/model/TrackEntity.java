// Stand-in for com.vpaliy.soundcloud.model.TrackEntity (SoundCloud-API client by vpaliy; JitPack
// only, not served): a track as the API answers it, with the fields the app reads, and the Filter
// that builds the search options.
package com.vpaliy.soundcloud.model;

import java.util.HashMap;
import java.util.Map;

public class TrackEntity {

    public String id;
    public String user_id;
    public MiniUserEntity user;
    public String title;
    public String permalink;
    public String permalink_url;
    public String artwork_url;
    public String duration;
    public String genre;
    public String favoritings_count;
    public String original_content_size;

    public static class Filter {

        private final Map<String, Object> options = new HashMap<>();

        public static Filter start() {
            return new Filter();
        }

        public Filter byName(String name) {
            options.put("q", name);
            return this;
        }

        /** Several genres go as one comma-separated value. */
        public Filter byGenres(String... genres) {
            if (genres != null) {
                options.put("genres", String.join(",", genres));
            }
            return this;
        }

        public Filter offset(int offset) {
            options.put("offset", offset);
            return this;
        }

        public Filter limit(int limit) {
            options.put("limit", limit);
            return this;
        }

        public Map<String, Object> createOptions() {
            return options;
        }
    }
}
