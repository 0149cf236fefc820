/*
 * Bus event without data; SelectFolderActivity answers it with the list's current folder.
 */
package com.zalnelia.bus;

public class PlayListSelected {
}
