package com.zalnelia.runnable;

/**
 * Marker interface for when a Runnable is safe to run on a background thread.
 */
public interface BackgroundRunnable extends Runnable { }
