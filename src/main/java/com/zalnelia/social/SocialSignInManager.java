/*
 * Coordinates social sign-in. It holds one provider per SignInProviderType, initialises each with
 * a shared internal ISignInCallback, starts sign-in on the chosen provider and forwards activity
 * results to the provider that was last started. When a provider delivers a token, a
 * SocialAsyncTask exchanges it through the Api and reports to the ISocialAuthCallback; cancels and
 * errors go straight to that callback. destroy cancels the running task, hides the dialog and
 * releases every provider.
 */
package com.zalnelia.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.lanvilor.sdk.models.Sdk4User;
import com.zalnelia.forshared.Api;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.util.HashMap;
import java.util.Map;

public class SocialSignInManager {

	private static final String TAG = "SocialSignInManager";

	public enum SignInProviderType {
		GOOGLE, FACEBOOK
	}

	/**
	 * The constructor fills this once with a provider for each enum value.
	 */
	private final Map<SignInProviderType, IOAuthSignInProvider> signInProvidersMap;
	
	private Activity activity;
	
	private ProgressDialog mConnectionProgressDialog;

	/**
	 * Set only after the provider's initSignIn returns; onActivityResult routes results to this
	 * provider alone.
	 */
	private IOAuthSignInProvider currentSignInProvider;
	
	/**
	 * The latest exchange task, kept so destroy can cancel it.
	 */
	private SocialAsyncTask mAsyncTask;
	
	private Api api;

	
	private ISocialAuthCallback socialAuthCallback;
	
	private String message;
	
	public interface ISocialAuthCallback {

	    void onAuthSuccess(String email, String token, Sdk4User user);

	    void onAuthCanceled();

	    void onAuthFailed(Exception error);
		
	}

	/**
	 * Provider-level results, received before any token is exchanged with the Api.
	 */
	public interface ISignInCallback {

		void onTokenReceived(String token, SignInProviderType type);

		void onCancel();

		void onError(Exception error);
	}

	/**
	 * Providers are initialised once with the callback, then initSignIn runs per attempt,
	 * onActivityResult receives returned results, and destroy runs on teardown.
	 */
	public interface IOAuthSignInProvider {

		void init(ISignInCallback signInCallback);

		void initSignIn(FragmentActivity activity);

		void onActivityResult(int requestCode, int resultCode, Intent data);

		void destroy();
		
	}

	public SocialSignInManager(Activity activity, String message, ISocialAuthCallback callback, Api api) {
		this.activity=activity;
		this.api = api;
		this.message = message;
		this.socialAuthCallback = callback;
		signInProvidersMap = new HashMap<>();
		signInProvidersMap.put(SignInProviderType.FACEBOOK, new FacebookOAuthSignInProvider());
		signInProvidersMap.put(SignInProviderType.GOOGLE, new GoogleOAuthV2SignInProvider());
		// initProviders reads the signInCallback field, which is already set because field
		// initializers run before the constructor body.
		initProviders();
		
		// This dialog is handed to each SocialAsyncTask, which shows its own dialog unless this
		// one is already showing.
		mConnectionProgressDialog = new ProgressDialog(PackageUtils.getAppContext());
		mConnectionProgressDialog.setMessage("Signing in...");
	}

	public void initSignIn(FragmentActivity activity, SignInProviderType type) {
		final IOAuthSignInProvider signInProvider = getSignInProvider(type);
		signInProvider.initSignIn(activity);
		// Assigned after initSignIn, so if that call throws, the previous provider stays current.
		currentSignInProvider = signInProvider;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (currentSignInProvider != null) {
			currentSignInProvider.onActivityResult(requestCode, resultCode, data);
		} else {
			// With no started provider, the result is dropped and only logged.
			Log.e(TAG, "onActivityResult called with no current SignInProvider");
		}
	}

	public void destroy() {
		if (mAsyncTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so no auth callback arrives for that
			// attempt.
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
		
		if (mConnectionProgressDialog.isShowing()) {
			mConnectionProgressDialog.hide();
		}

		mConnectionProgressDialog = null;
		
		for (IOAuthSignInProvider provider : signInProvidersMap.values()) {
			provider.destroy();
		}
	}
	
	private void initProviders() {
		for (IOAuthSignInProvider provider : signInProvidersMap.values()) {
			provider.init(signInCallback);
		}
	}

	private IOAuthSignInProvider getSignInProvider(SignInProviderType type) {
		if (signInProvidersMap.containsKey(type)) {
			return signInProvidersMap.get(type);
		}
		throw new IllegalArgumentException("No IOAuthSignInProvider for provider: " + type);
	}

	private final ISignInCallback signInCallback = new ISignInCallback() {

		@Override
		public void onTokenReceived(String token, SignInProviderType type) {
			// Each token starts a new task; a task that is still running is not cancelled, only
			// its reference is replaced.
			mAsyncTask = new SocialAsyncTask(activity, message, api, mConnectionProgressDialog, socialAuthCallback, type, token);
			mAsyncTask.execute();
		}

		@Override
		public void onCancel() {
			Log.w(TAG, "Cancel");
			socialAuthCallback.onAuthCanceled();
		}

		@Override
		public void onError(Exception error) {
			Log.e(TAG, "Error: " + error.getMessage(), error);
			socialAuthCallback.onAuthFailed(error);
		}
	};
}
