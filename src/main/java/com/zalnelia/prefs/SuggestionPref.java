/*
 * Names the one stored string, suggestionHash, that SuggestionPref_ uses.
 */
package com.zalnelia.prefs;

public interface SuggestionPref {

    String suggestionHash();

}
