/*
 * Callback that receives the RunnableOnReceived instance which is running it.
 */
package com.zalnelia.runnable;

public interface IRunnableOnReceived {
    void run(RunnableOnReceived resultRunnable);
}
