/*
 * Single hook for fragments that can play their current playlist.
 */
package com.zalnelia.fragments;

public interface IPlayContentFragment {
    void playCurrentPlayList();
}
