/*
 * Single hook for fragments whose player can be stopped.
 */
package com.zalnelia.fragments;

public interface IPlayerFragment {
    void stopPlayer();
}
