/*
 * Declares an empty interface with no methods or type parameters.
 */
package com.zalnelia.runnable;

public interface IObjRunnable {
}
