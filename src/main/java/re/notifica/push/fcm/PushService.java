/*
 * Turns each incoming FCM data message into a Bundle of extras and broadcasts it as a
 * NotificationReceived intent to the intent receiver class registered with Notificare. Known
 * payload keys are renamed to re.notifica intent-extra keys, and some values are converted to
 * boolean or int on the way. If no receiver class is set, the message is only logged and never
 * delivered.
 */
package re.notifica.push.fcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import re.notifica.Notificare;
import re.notifica.util.Log;

/**
 * Notification message receiving service.
 */
public class PushService extends FirebaseMessagingService {
	private static final String TAG = PushService.class.getSimpleName();

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		remoteMessage.getFrom();
		final Map<String, String> data = remoteMessage.getData();

		Log.d(TAG, "onMessage: " + data.toString());

		// Prepare extras bundle for later use.
		Bundle extras = new Bundle();
		// Keys not matched below are copied unchanged under their own name, so custom payload
		// fields reach the receiver as plain strings.
		for(String key : data.keySet()) {
			switch(key) {
				case "alert":
					extras.putString("re.notifica.intent.extra.Alert", data.get("alert"));
					break;
				case "id":
					extras.putString("re.notifica.intent.extra.NotificationId", data.get("id"));
					break;
				case "system":
					// parseBoolean yields true only for a case-insensitive "true"; any other value
					// stores false.
					extras.putBoolean("re.notifica.intent.extra.System", Boolean.parseBoolean(data.get("system")));
					break;
				case "systemType":
					extras.putString("re.notifica.intent.extra.SystemType", data.get("systemType"));
					break;
				case "inbox_item_id":
					extras.putString("re.notifica.intent.extra.InboxItemId", data.get("inbox_item_id"));
					break;
				case "action_category":
					extras.putString("re.notifica.intent.extra.ActionCategory", data.get("action_category"));
					break;
				case "sound":
					extras.putString("re.notifica.intent.extra.Sound", data.get("sound"));
					break;
				case "lights_on":
					// A non-numeric value is dropped silently, so the extra is absent rather than
					// zero: "500" stores 500, while "abc" stores nothing. The same applies to
					// lights_off below.
					try { extras.putInt("re.notifica.intent.extra.LightsOn", Integer.parseInt(data.get("lights_on"))); }
					catch (NumberFormatException n) {}
					break;
				case "lights_off":
					try { extras.putInt("re.notifica.intent.extra.LightsOff", Integer.parseInt(data.get("lights_off"))); }
					catch (NumberFormatException n) {}
					break;
				case "lights_color":
					extras.putString("re.notifica.intent.extra.LightsColor", data.get("lights_color"));
					break;
				default:
					extras.putString(key, data.get(key));
					break;
			}
		}

		// The broadcast names the receiver class explicitly, so the class must already be set on
		// Notificare when a message arrives.
		if(Notificare.shared().getIntentReceiver() != null) {
			Intent intent = new Intent(getApplicationContext(), Notificare.shared().getIntentReceiver());
			intent.setAction("re.notifica.intent.action.NotificationReceived");
			intent.putExtras(extras);
			sendBroadcast(intent);
		} else {
			Log.e(TAG, "push service can not send intents if no intent receiver set, was Notificare launched in application subclass?");
		}
	}
}
