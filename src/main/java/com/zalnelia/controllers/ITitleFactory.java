/*
 * Supplies two int arrays, one from createForSync and one from createForShared.
 */
package com.zalnelia.controllers;

public interface ITitleFactory {

    int[] createForSync();

    int[] createForShared();

}
