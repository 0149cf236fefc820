package com.zalnelia.runnable;

/**
 * Marker interface for when a Runnable should only be run on the main thread.
 */
public interface MainThreadRunnable extends Runnable { }
