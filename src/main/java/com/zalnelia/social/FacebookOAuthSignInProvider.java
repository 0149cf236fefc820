/*
 * Wraps the Facebook login SDK as a sign-in provider. init stores the callback, initialises the
 * SDK with the app context and registers a result listener through a new CallbackManager.
 * initSignIn starts a login that asks for email and public_profile. onActivityResult forwards the
 * activity result so the listener can report a token, a cancel or an error. init must run before
 * the other methods, because they use the managers it creates.
 */
package com.zalnelia.social;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalnelia.social.SocialSignInManager.IOAuthSignInProvider;
import com.zalnelia.social.SocialSignInManager.ISignInCallback;
import com.zalnelia.social.SocialSignInManager.SignInProviderType;
import com.zalnelia.utils.PackageUtils;

import java.util.Arrays;

public class FacebookOAuthSignInProvider implements IOAuthSignInProvider {

	private LoginManager mLoginManager;
	private CallbackManager mCallbackManager;
	private ISignInCallback signInCallback;

	/**
	 * Converts SDK outcomes into the shared ISignInCallback; on success only the raw access-token
	 * string is passed on, tagged FACEBOOK.
	 */
	private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			String token = loginResult.getAccessToken().getToken();
			signInCallback.onTokenReceived(token, SignInProviderType.FACEBOOK);
		}

		@Override
		public void onCancel() {
			signInCallback.onCancel();
		}

		@Override
		public void onError(FacebookException error) {
			signInCallback.onError(error);
		}
	};

	@Override
	public void init(ISignInCallback signInCallback) {
		this.signInCallback = signInCallback;
		FacebookSdk.sdkInitialize(PackageUtils.getAppContext());
		mLoginManager = LoginManager.getInstance();
		mCallbackManager = CallbackManager.Factory.create();
		mLoginManager.registerCallback(mCallbackManager, mFacebookCallback);

	}

	@Override
	public void initSignIn(FragmentActivity activity) {
		// Any session that is already held is logged out first, so each attempt starts from a
		// signed-out state.
		if (AccessToken.getCurrentAccessToken() != null) {
			mLoginManager.logOut();
		}
		mLoginManager.logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The registered FacebookCallback fires only after the login result is fed into this
		// CallbackManager.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void destroy() {

	}

}
