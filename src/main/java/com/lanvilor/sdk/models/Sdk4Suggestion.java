package com.lanvilor.sdk.models;

/**
 * One search suggestion text.
 */
public class Sdk4Suggestion extends Sdk4Object {
    private String suggestion;

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }
}
