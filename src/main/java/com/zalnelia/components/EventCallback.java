/*
 * Callbacks for event send results, integer state changes and two-code errors.
 */
package com.zalnelia.components;

public interface EventCallback {

    public void sendSuccess(String event);

    public void sendError(String event);

    public void onChangeState(int state);

    public void onError(int what, int extra);


}
