/*
 * Checks the app's start against the test servers: settings, push setup, analytics labels, the
 * song list and the tab icons. It also checks that the splash shows a no-internet dialog when the
 * song list can't be fetched, and that the dialog's OK closes the splash. The servers are started
 * before each test. The failure mode is set on the shared karaoke server and put back afterwards,
 * so other tests get normal answers.
 */
package nl.evvevex.kvk.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.comscore.Analytics;

import java.util.Map;

import nl.evvevex.kvk.karaoke.helper.KaraokeIntentReceiver;
import nl.evvevex.kvk.karaoke.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import re.notifica.Notificare;

/** The app's start and the splash's error. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Before
	public void setUp() throws Exception {
		// Runs before each test, so both launch and the splash find the servers answering.
		AppHost.startServers();
	}

	@Test
	public void startLoadsSettingsAndSongsAndShowsTabs() throws Exception {
		Activity main = AppHost.launch();
		Karaoke app = (Karaoke) RuntimeEnvironment.getApplication();
		assertNotNull(app.configuration.getProperty("minimumRecordingTime"));
		assertTrue(Notificare.shared().isSetup());
		assertEquals(KaraokeIntentReceiver.class, Notificare.shared().getIntentReceiver());
		Map<String, String> labels = Analytics.getConfiguration()
				.getPublisherConfiguration("YOUR_COMSCORE_PUBLISHER_ID").getPersistentLabels();
		assertEquals("1.0", labels.get("pom_appver"));
		assertEquals("kinderenvoorkinderen.karaoke", labels.get("pom_appname"));

		ListView songs = (ListView) main.findViewById(android.R.id.list);
		// The server's song list has three entries; the first one's title is checked as it arrives
		// in the adapter.
		assertEquals(3, songs.getCount());
		assertEquals("Kinderen voor Kinderen", ((Song) songs.getItemAtPosition(0)).title);

		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		ImageView karaoke = icon(tabs, "karaoke"), submissions = icon(tabs, "submissions");
		assertEquals("karaoke", tabs.getCurrentTabTag());
		// The selected tab's icon is fully opaque and the other is at half alpha; switching the
		// tab by tag must swap the two values.
		assertEquals(1f, karaoke.getAlpha(), 0);
		assertEquals(0.5f, submissions.getAlpha(), 0);
		tabs.setCurrentTabByTag("submissions");
		assertEquals(0.5f, karaoke.getAlpha(), 0);
		assertEquals(1f, submissions.getAlpha(), 0);
	}

	/**
	 * Uses Robolectric's shadows to reach the indicator view of the tab spec with this tag, then
	 * looks up its tabImage view.
	 */
	private static ImageView icon(TabHost tabs, String tag) {
		ShadowTabHost shadow = shadowOf(tabs);
		return (ImageView) shadowOf(shadow.getSpecByTag(tag)).getIndicatorAsView().findViewById(R.id.tabImage);
	}

	@Test
	public void songsNotLoadableShowNoInternetAndOkCloses() throws Exception {
		try {
			// a non-200 answer, then a connection dropped unanswered
			for (int status : new int[] { 503, -1 }) {
				AppHost.karaokeServer.failStatus = status;
				// Clears the dialog the previous round left behind; without this the wait below
				// would pass at once on the 503 round's dialog.
				ShadowAlertDialog.reset();
				SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
				AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(splash.getString(R.string.no_internet_title), shadowOf(dialog).getTitle().toString());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				// Runs the work the click posted, so the splash has had its chance to finish
				// before the checks.
				shadowOf(Looper.getMainLooper()).idle();
				assertTrue(splash.isFinishing());
				// No activity was started, so the splash never goes on to the main screen after
				// the error.
				assertNull(shadowOf(splash).getNextStartedActivity());
			}
		} finally {
			// Restored in finally so a failed assertion still leaves the server answering normally
			// for later tests.
			AppHost.karaokeServer.failStatus = 0;
		}
	}
}
