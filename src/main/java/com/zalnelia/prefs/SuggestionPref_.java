/*
 * Keeps a single string, suggestionHash, in the app-private preference file "SuggestionPref". The
 * reader side returns a default when the key is absent, and the nested editor writes the value
 * under the same key literal. A new hash is stored only after apply() or commit() is called on the
 * editor returned by edit().
 */
package com.zalnelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class SuggestionPref_
    extends SharedPreferencesHelper
{


    public SuggestionPref_(Context context) {
        super(context.getSharedPreferences("SuggestionPref", Context.MODE_PRIVATE));
    }

    public SuggestionPrefEditor_ edit() {
        return new SuggestionPrefEditor_(getSharedPreferences());
    }

    public StringPrefField suggestionHash() {
        // When no hash has been stored, this falls back to the empty string, so callers get the
        // same value as for an empty stored hash.
        return stringField("suggestionHash", "");
    }

    public static final class SuggestionPrefEditor_
        extends EditorHelper<SuggestionPrefEditor_>
    {


        SuggestionPrefEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<SuggestionPrefEditor_> suggestionHash() {
            return stringField("suggestionHash");
        }

    }

}
