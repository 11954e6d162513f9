/*
 * Launch screen that starts crash reporting and a comScore view event, then loads the songs before
 * opening the main screen. SongFactory.loadSong reports back through a Callback. On completion the
 * factory is stored on the Karaoke application for later screens. An HTTP 200 response opens
 * MainActivity, and any other code is logged and shows a no-internet dialog.
 */
package nl.evvevex.kvk.karaoke;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.comscore.Analytics;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.net.HttpURLConnection;
import java.util.HashMap;

import nl.evvevex.kvk.karaoke.api.Callback;
import nl.evvevex.kvk.karaoke.api.Response;
import nl.evvevex.kvk.karaoke.model.SongFactory;

public class SplashActivity extends Activity {

	private SongFactory	mFactory;
	/**
	 * Created in onCreate on the main thread so noInternet can post UI work back to it.
	 */
	private Handler		mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Start Crashlytics
		Fabric.with(this, new Crashlytics());
		
		Karaoke.trackEvent("application", "launched");
		
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put("name", "kinderenvoorkinderen.karaoke.app.splash.pagina");
		Analytics.notifyViewEvent(labels);
		
		
		mHandler = new Handler();
		mFactory = new SongFactory();

		mFactory.loadSong(new Callback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onCompleted(Response response) {
				
				Karaoke karaoke = (Karaoke) Karaoke.getContext();
				// The factory is stored even when the load failed.
				karaoke.songFactory = mFactory;
				
				// Only HTTP 200 counts as success; every other code, including other 2xx codes,
				// takes the error path.
				if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Intent intent = new Intent(SplashActivity.this,
							MainActivity.class);
					SplashActivity.this.startActivity(intent);
				} else {
					Log.d(Karaoke.TAG, response.getResponseString());
					Log.d(Karaoke.TAG,
							"Error retrieving songs:"
									+ response.getResponseCode());
					noInternet();
				}
			}
		});
	}

	public void noInternet() {
		// Posting through mHandler shows the dialog on the main thread, whichever thread calls
		// noInternet.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(SplashActivity.this);
				alert.setTitle(R.string.no_internet_title);
				alert.setMessage(R.string.no_internet_message);
				alert.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Pressing OK finishes the splash activity.
								SplashActivity.this.finish();
							}
						});
				alert.show();
			}
		});
	}
}
