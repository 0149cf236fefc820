/*
 * Declares an empty interface; implementing it adds no methods, only the type.
 */
package com.zalnelia.logic;

public interface IHandleActivityResult {
}
