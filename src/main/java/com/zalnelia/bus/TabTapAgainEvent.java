package com.zalnelia.bus;

import com.zalnelia.controllers.NavigationItem;

/**
 * The tab that is already selected was tapped again.
 */
public class TabTapAgainEvent {
    /**
     * The tab tapped, which was already the selected one.
     */
    public final NavigationItem.Tab tab;

    public TabTapAgainEvent(NavigationItem.Tab tab) {
        this.tab = tab;
    }
}
