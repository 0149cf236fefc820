/*
 * Bus event with no fields; subscribers act on its type alone.
 */
package com.zalnelia.bus;

public class ConfirmationConfirmedEvent {
}
