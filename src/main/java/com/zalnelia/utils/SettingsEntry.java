package com.zalnelia.utils;

/**
 * One key/value pair parsed from a settings string.
 */
public class SettingsEntry {
    private final String key;
    private final String value;

    public SettingsEntry(String key, String value) {
        // Immutable. Key and value are stored as given and fixed from here on.
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
