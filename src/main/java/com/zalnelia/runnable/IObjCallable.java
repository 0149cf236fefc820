/*
 * Declares an empty interface that carries only the type parameter V.
 */
package com.zalnelia.runnable;

public interface IObjCallable<V> {
}
