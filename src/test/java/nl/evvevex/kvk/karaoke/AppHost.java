package nl.evvevex.kvk.karaoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import nl.evvevex.kvk.karaoke.server.KaraokeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import re.notifica.server.NotificareServer;

/**
 * The host's part for tests and the start: the stand-in servers on this machine, the launcher
 * started as the phone would, and waiting for background work with the main looper running.
 */
public class AppHost {
	public static KaraokeServer karaokeServer;
	public static NotificareServer notificareServer;
	/** The activity launch() opened, to pause, stop and bring back as the phone would. */
	public static ActivityController<? extends Activity> main;

	public static void startServers() throws Exception {
		if (karaokeServer == null) {
			// As on a phone, URLConnection.getContent() hands the app the body as a stream, also
			// for images (a desktop JVM would decode those itself).
			try {
				URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
					@Override
					public Object getContent(URLConnection connection) throws IOException {
						return connection.getInputStream();
					}
				});
			} catch (Error alreadySet) {
			}
			karaokeServer = KaraokeServer.start(port("production.properties", "website"));
			notificareServer = NotificareServer.start(port("notificareconfig.properties", "apiBaseUrl"));
		}
	}

	/** The port of the server that a setting in the app's assets points at. */
	private static int port(String file, String key) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/assets/" + file)) {
			properties.load(in);
		}
		return new URL(properties.getProperty(key)).getPort();
	}

	/** Starts the manifest's launcher and returns the activity it opens once the songs are loaded. */
	public static Activity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		main = Robolectric.buildActivity(
				Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0])
				.setup();
		return main.get();
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			SystemClock.sleep(0);
		}
	}
}
