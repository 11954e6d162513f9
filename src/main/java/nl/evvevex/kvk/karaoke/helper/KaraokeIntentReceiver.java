package nl.evvevex.kvk.karaoke.helper;

import re.notifica.push.gcm.DefaultIntentReceiver;

/**
 * The app's receiver of the notification SDK's broadcasts: the default handling, and a services
 * error opens the app with its error code.
 */
public class KaraokeIntentReceiver extends DefaultIntentReceiver {

	@Override
	public void onServicesError(int code) {
		super.onServicesError(code);
		launchMainActivityWithErrorIntent(code);
	}
}
