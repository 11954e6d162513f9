/*
 * Application subclass that keeps a static reference to itself, loads a properties file chosen by
 * its mode, and starts the push-notification and comScore analytics libraries in onCreate. Other
 * classes reach it through getContext and cast it back to Karaoke to read configuration or to
 * share the SongFactory held in songFactory.
 */
package nl.evvevex.kvk.karaoke;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;

import java.util.HashMap;
import java.util.Properties;

import nl.melbetra.utils.AssetsPropertyReader;
import nl.evvevex.kvk.karaoke.helper.KaraokeIntentReceiver;
import nl.evvevex.kvk.karaoke.model.SongFactory;

import re.notifica.Notificare;

public class Karaoke extends Application {

	public  final static String	TAG = "KVK Karaoke", 
								ACTION_RELOAD = "KVK reload",
								ARG_SHARED_USERNAME = "KVK Username",
								ARG_SHARED_EMAIL = "KVK Email",
								ARG_SHARED_AGE = "KVK Age";
	private String mode;
	/**
	 * Set in the constructor rather than in onCreate, so it is non-null as soon as the system
	 * builds the Application object.
	 */
	private static Karaoke instance;
	public static final String COMSCORE_PREFIX = "kinderenvoorkinderen.karaoke.app.";

	private AssetsPropertyReader assetsPropertyReader;
	/**
	 * Filled in onCreate from the assets file named after the mode; null before that.
	 */
	public Properties configuration;
	/**
	 * Left null here and assigned from outside once the song list has been loaded.
	 */
	public SongFactory songFactory;

	public Karaoke() {
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mode = "production";

		Log.d(TAG, "Running KvK Karaoke in " + getMode() + " mode");

		this.assetsPropertyReader = new AssetsPropertyReader(this);
		// The file name is the mode plus ".properties", so "production" reads
		// "production.properties" through the assets reader.
		this.configuration = this.assetsPropertyReader.getProperties(
				getMode() + ".properties");

		// Configures the push library, registers KaraokeIntentReceiver as the class that receives
		// its intents, and turns auto-cancel off and message display on.
		Notificare.shared().setUseLegacyGCM();
		Notificare.shared().launch(this);
		Notificare.shared().setIntentReceiver(KaraokeIntentReceiver.class);
		Notificare.shared().setAutoCancel(false);
		Notificare.shared().setDisplayMessage(true);

		// Set up Comscore SDK
		HashMap<String, String> persistentLabels = new HashMap<String, String>();
		persistentLabels.put("c1", "19");
		persistentLabels.put("c2", "YOUR_COMSCORE_PUBLISHER_ID");
		persistentLabels.put("ns_site", "po-totaal");
		persistentLabels.put("potag1", "kinderenvoorkinderen");
		persistentLabels.put("potag2", "karaoke.app");
		persistentLabels.put("potag3", "bnnvara");
		persistentLabels.put("potag4", "bnnvara");
		persistentLabels.put("potag5", "programma");
		persistentLabels.put("potag6", "video");
		persistentLabels.put("potag7", "npo3");
		persistentLabels.put("potag8", "app");
		persistentLabels.put("potag9", "app");
		persistentLabels.put("bnnvara_title", "karaoke.app");
		persistentLabels.put("pom_appname", "kinderenvoorkinderen.karaoke");
		persistentLabels.put("pom_context", "android");
		// Labels attached to this comScore client; pom_appver takes the runtime version name, or
		// "0" when getVersionNumber cannot resolve it.
		persistentLabels.put("pom_appver", this.getVersionNumber());

		PublisherConfiguration myPublisherConfig = new PublisherConfiguration.Builder()
				.publisherId("YOUR_COMSCORE_PUBLISHER_ID").publisherSecret(
						"YOUR_COMSCORE_PUBLISHER_SECRET")
				.persistentLabels(persistentLabels).build();

		// Adds the publisher client to comScore's global configuration, which later Analytics
		// calls such as notifyViewEvent use.
		Analytics.getConfiguration().addClient(myPublisherConfig);
	}

	public String getApplicationName() {
		// labelRes is the string resource id of the manifest's application label.
		int stringId = getApplicationInfo().labelRes;
		return getString(stringId);
	}

	/**
	 * Returns the versionName from this package's manifest info, or "0" when the package manager
	 * cannot find the package.
	 */
	public String getVersionNumber() {
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "0";
		}
		return pInfo.versionName.toString();
	}

	public String getMode() {
		return this.mode;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which gives false;
		// otherwise the result is whether that network reports itself connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static void trackEvent(String category, String action) {
	}
}
