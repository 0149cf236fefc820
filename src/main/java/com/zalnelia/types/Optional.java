package com.zalnelia.types;

import com.zalnelia.runnable.ObjRunnable;

/**
 * A result that is a value, empty, still loading, or an error.
 */
public final class Optional<T> {

    private enum State {VALUE, EMPTY, LOADING, ERROR}

    /**
     * One shared instance serves every type parameter, since the empty and loading results hold no
     * value.
     */
    private static final Optional<?> EMPTY = new Optional<>(State.EMPTY, null, null);
    private static final Optional<?> LOADING = new Optional<>(State.LOADING, null, null);

    private final State state;
    private final T value;
    private final Throwable error;

    private Optional(State state, T value, Throwable error) {
        this.state = state;
        this.value = value;
        this.error = error;
    }

    /**
     * A null value gives the empty result.
     */
    public static <T> Optional<T> ofNullable(T value) {
        return value != null ? new Optional<>(State.VALUE, value, null) : empty();
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> loading() {
        return (Optional<T>) LOADING;
    }

    public static <T> Optional<T> error(Throwable error) {
        return new Optional<>(State.ERROR, null, error);
    }

    /**
     * A VALUE result is only built by ofNullable with a non-null value, so the runnable never gets
     * null.
     */
    public Optional<T> doIfPresent(ObjRunnable<T> runnable) {
        if (state == State.VALUE) runnable.run(value);
        return this;
    }

    /**
     * Runs only for the empty result, not while loading or on an error.
     */
    public Optional<T> doIfEmpty(Runnable runnable) {
        if (state == State.EMPTY) runnable.run();
        return this;
    }
}
