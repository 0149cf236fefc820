package com.lanvilor.sdk.client;

/**
 * Process-wide debug logging switch.
 */
public class DebugLogConfig {

    /**
     * Signpost prints the signature base string and the signature of every signed request while
     * the "debug" system property is set.
     */
    public static void enable() {
        // This sets a process-wide property, and nothing here clears it again.
        System.setProperty("debug", "true");
    }
}
