/*
 * Obtains or deletes the FCM token for the sender ID held in the Notificare property gcmSender, on
 * IntentService's background worker. It reports the result by broadcasting RegistrationFinished,
 * with the token as the DeviceId extra, or UnregistrationFinished to the app's intent receiver. An
 * intent whose action is the Unregister action deletes the token; any other intent, including one
 * with no action, requests a token.
 */
package re.notifica.push.fcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import re.notifica.Notificare;
import re.notifica.util.Log;

/**
 * Notification service for FCM.
 */
public class RegistrationService extends IntentService {

	private static final String TAG = RegistrationService.class.getSimpleName();

	/**
	 * Creates an instance.
	 */
	public RegistrationService() {
		// IntentService uses this name for its worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
		// The null check sends intents without an action, such as the one started by
		// InstanceIDService, down the registration path.
		if(intent.getAction() != null && intent.getAction().equals("re.notifica.intent.action.gcm.Unregister")) {
			if(Notificare.shared().isSetup()) {
				try {
					instanceID.deleteToken(Notificare.shared().getProperties().getProperty("gcmSender"), "FCM");

					Log.d(TAG, "FCM token unregistered");

					Intent localIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
					localIntent.setAction("re.notifica.intent.action.UnregistrationFinished");
					sendBroadcast(localIntent);

				} catch(IOException e) {
					// On an IOException nothing is broadcast, so the receiver gets no
					// UnregistrationFinished event.
					Log.e(TAG, "Failed to complete FCM token unregistration", e);
				}
			}
		} else {
			// Registration needs both a completed setup and notifications enabled, whereas
			// unregistration above only needs setup.
			if(Notificare.shared().isSetup() && Notificare.shared().isNotificationsEnabled()) {
				try {
					// getToken blocks on network I/O, which is acceptable here because
					// onHandleIntent runs off the main thread.
					String token = instanceID.getToken(Notificare.shared().getProperties().getProperty("gcmSender"),
							"FCM");
					Log.d(TAG, "FCM Registration Token received");

					Intent localIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
					localIntent.setAction("re.notifica.intent.action.RegistrationFinished");
					localIntent.putExtra("re.notifica.intent.extra.DeviceId", token);
					sendBroadcast(localIntent);

				} catch(IOException e) {
					Log.e(TAG, "Failed to complete FCM token registration", e);
				}
			} else {
				Log.w(TAG, "notifications are not enabled in app, not sending registration intent");
			}
		}
	}
}
