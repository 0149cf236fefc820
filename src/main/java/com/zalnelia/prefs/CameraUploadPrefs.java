/*
 * Declares the stored camera-upload settings; CameraUploadPrefs_ offers an accessor for each name.
 */
package com.zalnelia.prefs;

public interface CameraUploadPrefs {
	
	boolean cameraUploadActive();
	
	String cameraUploadNetworkType();
	
	String cameraUploadFolderId();
	
	long cameraUploadLastTimestamp();
	
	boolean cameraUploadWifiOnly();

	boolean cameraUploadExistingFiles();
	
}
