package com.lanvilor.sdk.download.database.table;

import android.net.Uri;

public abstract class BaseTable {

    private static final String AUTHORITY = "com.lanvilor.sdk.download_manager";
    protected static Uri AUTHORITY_URI = null;

    /**
     * Built lazily on first call and cached. Concurrent first calls may each build an equal Uri,
     * which is harmless.
     */
    public static Uri AUTHORITY_URI(){
        if(AUTHORITY_URI == null){
            AUTHORITY_URI = new Uri.Builder().scheme("content").authority(AUTHORITY()).build();
        }
        return AUTHORITY_URI;
    }

    public static String AUTHORITY() {
        return AUTHORITY;
    }
}
