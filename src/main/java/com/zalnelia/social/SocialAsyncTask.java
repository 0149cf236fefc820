/*
 * Exchanges a Google ID token or a Facebook access token for the Api's own auth token in the
 * background. It then loads the signed-in user, logs an analytics login event, and reports success
 * or failure to ISocialAuthCallback on the main thread. A progress dialog is shown before the work
 * and dismissed after it. ForsharedSdkException thrown during the work is caught and stored, and
 * it decides which callback runs.
 */
package com.zalnelia.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4User;
import com.zalnelia.forshared.Api;
import com.zalnelia.social.SocialSignInManager.ISocialAuthCallback;
import com.zalnelia.social.SocialSignInManager.SignInProviderType;
import com.zalnelia.utils.GoogleAnalyticsUtils_;
import com.zalnelia.utils.PackageUtils;

public class SocialAsyncTask extends AsyncTask<Object, Object, String> {

	private Api mApi;
	
	private Activity activity;
	private ProgressDialog mProgress;
	private Sdk4User mUser;
	private String mTokenSoc;
	private SignInProviderType mTokenType;
	private ForsharedSdkException forsharedSdkException = null;
	private ISocialAuthCallback mSocialAuthCallback;
	private String message;
	
	public SocialAsyncTask(Activity activity, String message, Api api, ProgressDialog stub, ISocialAuthCallback mSocialAuthCallback, SignInProviderType type,
			String token) {
		this.activity=activity;
		this.message=message;
		mApi = api;
		mProgress = stub;
		mTokenSoc = token;
		mTokenType = type;
		this.mSocialAuthCallback=mSocialAuthCallback;
	}

	
	@Override
	protected void onPreExecute() {
		// The passed dialog is kept only while it is showing. Otherwise a new indeterminate,
		// non-cancelable dialog with the given message replaces it, so onPostExecute always has a
		// dialog to dismiss.
		if (mProgress == null || !mProgress.isShowing()) {
			mProgress = ProgressDialog.show(activity, null, message, true, false);
		}
	}

	@Override
	protected String doInBackground(Object... params) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		// Stays null if the exchange throws, and onPostExecute then takes the failure branch.
		String authToken = null;
		try {
			switch (mTokenType) {
				case GOOGLE:
					authToken = mApi.authTokenGoogleIdToken(mTokenSoc);
					break;
				case FACEBOOK:
					authToken = mApi.authTokenFacebook(mTokenSoc);
					break;
			}

			// A failure here, even after a successful exchange, still lands in the catch and fails
			// the whole sign-in.
			mUser = mApi.user().get();
			
			
			// The event is logged only after the exchange and the user call both succeed, labelled
			// with the host activity's class name.
			GoogleAnalyticsUtils_ gau = GoogleAnalyticsUtils_.getInstance_(PackageUtils.getAppContext());
			switch (mTokenType) {
				case GOOGLE:
					gau.eventAction(activity.getClass().getName(), "Account", "Login - Google");
					break;
				case FACEBOOK:
					gau.eventAction(activity.getClass().getName(), "Account", "Login - Facebook");
					break;
			}
		} catch (ForsharedSdkException e) {
			forsharedSdkException = e;
		}
		return authToken;
	}


	@Override
	protected void onPostExecute(String result) {
		mProgress.dismiss();
		// With no stored exception, both calls completed, so mUser is set before its email is
		// read.
		if (forsharedSdkException == null) {
			mSocialAuthCallback.onAuthSuccess(mUser.getEmail(), result, mUser);
		} else {
			mSocialAuthCallback.onAuthFailed(forsharedSdkException);
		}
	}
}
