/*
 * Single-method callback taking one T; RunnableOnActivity implements it for Activity.
 */
package com.zalnelia.runnable;

public interface IRunnableOnView <T> {
    void run(T view);
}
