/*
 * Immutable row data for the drawer: a title plus the icon resource ids shown when the row is
 * normal and when it is activated.
 */
package com.zalnelia.drawer;

public class DrawerItem {
	
	private String title;
	private int iconIdNormal;
	private int iconIdActive;

	public DrawerItem(String title, int iconIdNormal, int iconIdActive) {
		super();
		this.title = title;
		this.iconIdNormal = iconIdNormal;
		this.iconIdActive = iconIdActive;
	}

	public int getIconIdNormal() {
		return iconIdNormal;
	}

	public int getIconIdActive() {
		return iconIdActive;
	}

	public String getTitle() {
		return title;
	}
	
}
