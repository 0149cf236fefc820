/*
 * Creates a SuggestionsHash bound to an Android Context. Each constructor stores the context and
 * calls init_, which builds the preference object from that context and then loads the map through
 * init. getInstance_ returns a new object on every call. rebind swaps in a new context and reloads
 * from the preference, dropping any entries not yet saved.
 */
package com.zalnelia.controllers;

import android.content.Context;

import com.zalnelia.prefs.SuggestionPref_;

public final class SuggestionsHash_ extends SuggestionsHash {
    private Context context_;
    private Object rootFragment_;

    private SuggestionsHash_(Context context) {
        context_ = context;
        init_();
    }

    private SuggestionsHash_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static SuggestionsHash_ getInstance_(Context context) {
        return new SuggestionsHash_(context);
    }

    public static SuggestionsHash_ getInstance_(Context context, Object rootFragment) {
        return new SuggestionsHash_(context, rootFragment);
    }

    private void init_() {
        suggestionPref = new SuggestionPref_(context_);
        init();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
