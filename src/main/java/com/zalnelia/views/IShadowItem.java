/*
 * An item that can fade a top or bottom shadow, with or without animation.
 */
package com.zalnelia.views;

public interface IShadowItem {
    void animateShadowDown(boolean down, boolean immediately);

    void animateShadowUp(boolean up, boolean immediately);
}
