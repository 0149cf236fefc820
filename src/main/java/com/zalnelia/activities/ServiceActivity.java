package com.zalnelia.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by MediaPlayerService when the app's task is swiped away while a playlist is saved: a
 * screen without a window that finishes at once. Starting it brings the process back to the
 * foreground for a moment, so the player service and its notification outlive the removed task.
 */
public class ServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content is ever set, and the activity ends right after it is created.
        finish();
    }
}
