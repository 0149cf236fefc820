/*
 * Checked exception type with no members, used only by name.
 */
package com.zalnelia.utils;

public class StackException extends Exception
{
}
