/*
 * Supplies the label text PinView draws inside its pin on every draw.
 */
package com.zalnelia.views.rangebar;

public interface OnChangeValuePin {
     String changePinValue();
}
