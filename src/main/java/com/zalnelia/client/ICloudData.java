/*
 * Marker interface without methods, implemented here by CloudObjectList.
 */
package com.zalnelia.client;

public interface ICloudData {
}
