/*
 * Declares an empty marker interface for activities; it has no members to implement.
 */
package com.zalnelia.ui;

public interface IBaseActivity {
}
