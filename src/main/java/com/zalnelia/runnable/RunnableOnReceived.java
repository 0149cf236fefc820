package com.zalnelia.runnable;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Runnable that carries received data (an intent, a uri, a received flag and a waiting-action
 * list) and passes itself to its IRunnableOnReceived callback when run.
 */
public class RunnableOnReceived implements Runnable {

    /**
     * Every instance starts with this same shared Intent object, so getIntent is not null until
     * setIntent is called.
     */
    private static final Intent EMPTY_INTENT = new Intent();
    private final IRunnableOnReceived runnable;

    private boolean received = false;
    private Intent intent = EMPTY_INTENT;
    private Uri uri;
    public ArrayList<String> waitingActions = null;

    public RunnableOnReceived( IRunnableOnReceived runnable) {
        this.runnable = runnable;
    }

    public Intent getIntent() { return this.intent; }
    public void setIntent(Intent i) { this.intent = i; }
    public Uri getUri() { return uri; }
    public void setUri(Uri uri) { this.uri = uri; }

    @Override
    public void run() { runnable.run(this); }

    public boolean isReceived() { return received;}
    /**
     * The flag can only be set to true; nothing resets it.
     */
    public void setReceived() { received = true; }

}
