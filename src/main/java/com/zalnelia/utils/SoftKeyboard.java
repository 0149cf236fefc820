/*
 * Nests the single-method listener whose onHide reports a hidden soft keyboard.
 */
package com.zalnelia.utils;

/**
 * Soft keyboard callbacks.
 */
public class SoftKeyboard {

    public interface SoftKeyboardHidingListener {
        void onHide();
    }
}
