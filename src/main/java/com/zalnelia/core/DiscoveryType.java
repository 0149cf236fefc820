/*
 * Enumerates three discovery kinds: trending, genres and moods.
 */
package com.zalnelia.core;

public enum DiscoveryType {
    TRENDING,
    GENRES,
    MOODS;
}
