/*
 * Adapts a body that may throw any Throwable to Callable: call rethrows an Exception as it is and
 * wraps any other Throwable in a RuntimeException.
 */
package com.zalnelia.runnable;

import java.util.concurrent.Callable;

public interface UnsafeCallable<T> extends Callable<T> {
    T unsafeCall() throws Throwable;

    @Override
    default T call() throws Exception {
        try {
            return unsafeCall();
        } catch (Throwable t) {
            handleError(t);
            // This is reached only when an overridden handleError returns normally, and then call
            // yields null.
            return null;
        }
    }

    default void handleError(Throwable t) throws Exception {
        //noinspection ConstantConditions
        if (t instanceof Exception) {
            throw (Exception)t;
        }
        throw new RuntimeException(t);
    }

}
