/*
 * Reacts to Firebase instance ID token refreshes by starting RegistrationService, which fetches
 * the new token and broadcasts it to the app's intent receiver.
 */
package re.notifica.push.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

import re.notifica.util.Log;

/**
 * Instance ID service
 */
public class InstanceIDService extends FirebaseInstanceIdService {
	private static final String TAG = InstanceIDService.class.getSimpleName();

	@Override
	public void onTokenRefresh() {
		Log.i(TAG, "token refresh");

		Intent intent = new Intent(this, RegistrationService.class);
		startService(intent);
	}
}
