/*
 * Deprecated empty subclass adding nothing to UploadStatusUpdateReceiver's behaviour.
 */
package com.zalnelia.forshared.upload;

@Deprecated
public final class UploadStatusUpdateReceiver_ extends UploadStatusUpdateReceiver {

}
