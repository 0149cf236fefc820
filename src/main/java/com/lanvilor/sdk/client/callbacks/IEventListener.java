/*
 * Callback that receives a named event with its data as strings and returns a boolean.
 */
package com.lanvilor.sdk.client.callbacks;

public interface IEventListener {
    boolean onEventReceived(String eventName, String eventData);
}
