/*
 * Adapts the static Authenticator helpers to IAccountHolder, so every read and write targets the
 * account Authenticator.getAccount() picks at call time. The getters pass that account straight
 * through, so they may receive null when no account exists.
 */
package com.zalnelia.forshared.accounts;

import android.accounts.Account;

import com.zalnelia.forshared.utils.Authenticator;
import com.zalnelia.utils.StringUtils;

/**
 * Account manager account holder.
 */
public class AccountManagerAccountHolder implements IAccountHolder {

	@Override
	public String getAuthToken() throws Exception {
		return Authenticator.getAuthToken(Authenticator.getAccount());
	}

	@Override
	public String getAccessToken() throws Exception {
	    return Authenticator.getAccessToken(Authenticator.getAccount());
	}

	@Override
	public void setAuthToken(String authToken) {
		// With no account the token is silently dropped; an empty token instead invalidates
		// whatever token is stored now.
		Account account = Authenticator.getAccount();
		if (account != null) {
			if (!StringUtils.isEmpty(authToken)) {
				Authenticator.setAuthToken(account, authToken);
			} else {
				Authenticator.invalidateAuthToken(Authenticator.getAuthToken(account));
			}
		}
	}

	@Override
	public void setAccessToken(String accessToken) {
		Account account = Authenticator.getAccount();
        if (account != null) {
		    if (!StringUtils.isEmpty(accessToken)) {
			    Authenticator.setAccessToken(account, accessToken);
			} else {
			    Authenticator.invalidateAuthToken(Authenticator.getAccessToken(account));
			}
        }
	}

}
