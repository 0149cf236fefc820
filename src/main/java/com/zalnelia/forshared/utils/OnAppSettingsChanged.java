/*
 * Empty broadcast event with no fields; its class alone identifies it.
 */
package com.zalnelia.forshared.utils;

import com.zalnelia.executor.IBroadcastEvent;

public class OnAppSettingsChanged implements IBroadcastEvent {

    public OnAppSettingsChanged() {
        super();
    }
}
