/*
 * No-argument supplier of a V that declares no checked exceptions.
 */
package com.zalnelia.runnable;

public interface ValueCallable<V> {

    V call();

}
