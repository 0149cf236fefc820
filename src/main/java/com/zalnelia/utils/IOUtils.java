package com.zalnelia.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes quietly: a null stream is skipped and a failure to close is only logged.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is caught. A runtime exception from close still propagates.
                closeable.close();
            } catch (IOException e) {
                Log.w("IOUtils", e);
            }
        }
    }
}
