package com.zalnelia.core;

/**
 * Where audio is played. The ordinal travels in proxy URIs, so the order is fixed.
 */
public enum PlayerType {
    DEFAULT,
    PLAYER,
    CHROME_CAST,
    /**
     * The ordinal travels in proxy URIs, so new types go after DLNA; reordering would change what
     * existing ordinals mean.
     */
    DLNA;

    /**
     * Reads an ordinal back; an unknown number gives DEFAULT.
     */
    public static PlayerType valueOf(int ordinal) {
        PlayerType[] values = values();
        // Out of range gives DEFAULT; for example, -1 or 4 gives DEFAULT.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : DEFAULT;
    }
}
