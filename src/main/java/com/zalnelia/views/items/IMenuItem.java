/*
 * Lets an item view report whether it has an item menu.
 */
package com.zalnelia.views.items;

public interface IMenuItem {
    boolean hasItemMenu();
}
