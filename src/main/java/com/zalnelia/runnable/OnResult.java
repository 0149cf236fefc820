/*
 * Callback that receives every result state wrapped in an Optional; the default helpers wrap a
 * value (null through ofNullable), a loading state, an empty state or an error, then call run.
 */
package com.zalnelia.runnable;

import com.zalnelia.types.Optional;

public interface OnResult<T> {

    void run(Optional<T> data);

    default void of(T value) {
        run(Optional.ofNullable(value));
    }

    default void from(UnsafeCallable<T> callable) {
        try {
            // Exceptions thrown by the callable, including those rethrown by UnsafeCallable.call,
            // are sent on as an error state.
            of(callable.call());
        } catch(Throwable e){
            error(e);
        }
    }

    default void loading() {
        run(Optional.loading());
    }

    default void empty() {
        run(Optional.empty());
    }

    default void error(Throwable e) {
        run(Optional.error(e));
    }

    static <V> OnResult<V> doIfPresent(ObjRunnable<V> runnable) {
        return (opt) -> opt.doIfPresent(runnable);
    }

}
