/*
 * Contract for reading and storing the auth and access tokens of the current account.
 */
package com.zalnelia.forshared.accounts;

public interface IAccountHolder {

	public String getAuthToken() throws Exception;

	public String getAccessToken() throws Exception;

	public void setAuthToken(String authToken);

	public void setAccessToken(String accessToken);
}
