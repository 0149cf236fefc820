/*
 * Immutable pair of a host string and a flag saying whether that host is required.
 */
package com.lanvilor.sdk.client;

public class ApiHostInfo {
	private String hostInfo;
	private boolean isRequired;

	public ApiHostInfo (String hostInfo, boolean isRequired) {
		this.hostInfo = hostInfo;
		this.isRequired = isRequired;
	}

	public String getHostInfo () {
		return hostInfo;
	}

	public boolean isRequired () {
		return isRequired;
	}

}
