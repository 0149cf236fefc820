/*
 * Defines the numeric processing states, 0 to 8, of a cloud item and converts stored ints back to
 * the enum.
 */
package com.zalnelia.provider;

/**
 * Holds the state values used by the cloud provider.
 */
@Deprecated
public final class CloudContract {

    /**
     * Tracks processing state entries
     */
    @SuppressWarnings("unused")
    @Deprecated
    public enum StateValues {

        STATE_IDLE(0),
        STATE_POSTING(1),
        STATE_PUTTING(2),
        STATE_DELETING(3),
        STATE_COPYING(4),
        STATE_MOVING(5),
        STATE_MOVING_TO_TRASH(6),
        STATE_RESTORING_FROM_TRASH(7),
        STATE_DELETED(8);

        private int id;

        StateValues(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }

        /**
         * Overloads the built-in valueOf(String) with a linear scan by id; any unknown id, such as
         * 9 or -1, falls back to STATE_IDLE instead of throwing.
         */
        public static StateValues valueOf(int state) {
            for (StateValues value : values()) {
                if (value.getValue() == state) {
                    return value;
                }
            }
            // Return default
            return STATE_IDLE;
        }
    }
}
