/*
 * Runs Google sign-in through a GoogleApiClient and the Auth sign-in API, asking for the email and
 * an ID token for the configured web client id. initSignIn builds or reuses a client tied to the
 * calling activity and opens the sign-in screen for a result. The host must forward
 * onActivityResult here, where only request code 1003 is read and turned into a token or an error
 * on the stored callback. Connection failures reported by the client also become errors, and
 * destroy releases the auto-managed client.
 */
package com.zalnelia.social;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.zalnelia.kernel.R;
import com.zalnelia.social.SocialSignInManager.IOAuthSignInProvider;
import com.zalnelia.social.SocialSignInManager.ISignInCallback;
import com.zalnelia.social.SocialSignInManager.SignInProviderType;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

public class GoogleOAuthV2SignInProvider implements IOAuthSignInProvider, OnConnectionFailedListener {

	private static final String TAG = "GoogleSignInProvider";
	/**
	 * Built on this instance's first sign-in and rebuilt when sign-in is started from a different
	 * activity.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * The activity the client was built with and auto-managed by; it is compared on each sign-in
	 * and passed to stopAutoManage.
	 */
	private FragmentActivity mClientActivity;
	/**
	 * Results carrying any other request code are ignored by onActivityResult.
	 */
	private static final int REQUEST_CODE_GOOGLE = 1003;
	
	private ISignInCallback signInCallback;

	@Override
	public void init(ISignInCallback signInCallback) {
		this.signInCallback = signInCallback;
	}

	@Override
	public void initSignIn(FragmentActivity activity) {
		signInGoogle(activity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_GOOGLE) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			resolveGoogleResult(result);
		}
	}

	@Override
	public void destroy() {
		releaseClient();
	}

	private void releaseClient() {
		// Both fields are cleared even when stopAutoManage is skipped for a missing or finishing
		// activity, so the next sign-in builds a new client.
		if (mGoogleApiClient != null && mClientActivity != null && !mClientActivity.isFinishing()) {
			mGoogleApiClient.stopAutoManage(mClientActivity);
		}
		mGoogleApiClient = null;
		mClientActivity = null;
	}

	private void signInGoogle(FragmentActivity activity) {
		// Because auto-management binds a client to one activity, a sign-in from activity B after
		// activity A releases A's client and builds a new one for B.
		if (mGoogleApiClient != null && mClientActivity != activity) {
			releaseClient();
		}
		if (mGoogleApiClient == null) {
			String webClientId = PackageUtils.getString(R.string.web_client_id);
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
						.requestIdToken(webClientId)
						.build();
			// enableAutoManage ties connection to the activity lifecycle and sends failed
			// connections to onConnectionFailed on this instance.
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
					.enableAutoManage(activity, this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.build();
			mClientActivity = activity;
		}
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		activity.startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Connection failures reach the caller through the same onError path as failed sign-ins,
		// carrying the connection error code.
		signInCallback.onError(new ForsharedSdkException(result.getErrorCode()));
	}
	
	private void resolveGoogleResult(GoogleSignInResult result){
		if (result != null) {
			if (result.isSuccess()) {
				GoogleSignInAccount account = result.getSignInAccount();
				// A successful result with no account yields a null token here instead of
				// throwing.
				String token = account != null ? account.getIdToken() : null;
				if (!StringUtils.isEmpty(token)) {
					signInCallback.onTokenReceived(token, SignInProviderType.GOOGLE);
				} else {
					signInCallback.onError(new Exception("Google's token is empty"));
				}
			} else {
				// The message ends with the status text and then the numeric status code in
				// parentheses.
				signInCallback.onError(new Exception("Error in Google's sign in result: "
														+ result.getStatus().getStatusMessage()
														+ " (" + result.getStatus().getStatusCode() + ")"));
			}

		} else {
			// A null result from the intent is reported as an error, not as a cancel.
			signInCallback.onError(new Exception("Error in Google's sign: no result!"));
		}
	}
}
