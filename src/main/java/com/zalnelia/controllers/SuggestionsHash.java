/*
 * Keeps an in-memory map from a search query to a hash string and persists the whole map as one
 * JSON string in a preference. init must run before put or getHash, because the map starts as
 * null. load returns an empty ConcurrentHashMap when the stored value is empty; otherwise it
 * returns whatever map Gson parses from the JSON.
 */
package com.zalnelia.controllers;

import com.google.gson.reflect.TypeToken;
import com.zalnelia.prefs.SuggestionPref_;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SuggestionsHash {
    SuggestionPref_ suggestionPref;

    private Map<String, String> suggestionHash = null;

    void init() {
        suggestionHash = load();
    }

    public void put(String query, String hash) {
        suggestionHash.put(query, hash);
    }

    public String getHash(String query) {
        return suggestionHash.get(query);
    }

    /**
     * Rewrites the full map as JSON on each call and does nothing before init. load does not
     * assign the field, so init is what replaces it.
     */
    public void save() {
        if (suggestionHash != null) {
            String suggestionHashDataString = ConvertUtils.getGson().toJson(suggestionHash);
            suggestionPref.suggestionHash().put(suggestionHashDataString);
        }
    }

    public Map<String, String> load() {
        Map<String, String> suggestionHashData = new ConcurrentHashMap<String, String>();

        String value = suggestionPref.suggestionHash().get();
        if (!StringUtils.isEmpty(value)) {
            // The anonymous TypeToken subclass keeps the generic Map<String, String> type, which
            // lets Gson build that type despite erasure.
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            suggestionHashData = ConvertUtils.getGson().fromJson(value, type);
        }

        return suggestionHashData;
    }
}
