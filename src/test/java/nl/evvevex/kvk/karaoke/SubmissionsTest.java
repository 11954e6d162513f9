/*
 * Tests the submissions tab from the app's start: the paged list and its refresh, likes, and a
 * submission's details screen. Before each test the servers are started, the main screen is
 * launched and the submissions tab is opened. The setup then waits for the first page of four and
 * for the loading dialog to close. served() reads the server's own data to give the expected
 * order, and addSubmission() changes that data over HTTP the way the app's upload does. Rows are
 * found by scrolling the real ListView, so their views can be checked against the adapter's items.
 */
package nl.evvevex.kvk.karaoke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.evvevex.kvk.karaoke.model.Submission;
import nl.evvevex.kvk.karaoke.server.KaraokeServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The submissions tab, likes and a submission's details, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionsTest {
	/**
	 * Reassigned when a test relaunches the app, and list is reassigned with it by
	 * openSubmissions.
	 */
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
		main = (MainActivity) AppHost.launch();
		openSubmissions();
	}

	private void openSubmissions() {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("submissions");
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) main.findViewById(android.R.id.list);
		// A page is complete when it holds four items and the latest dialog, the loading one, is
		// no longer showing.
		AppHost.waitUntil(() -> list.getCount() == 4 && !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The server's verified submissions, newest first. */
	private static List<KaraokeServer.Submission> served() {
		List<KaraokeServer.Submission> verified = new ArrayList<>();
		for (KaraokeServer.Submission s : AppHost.karaokeServer.submissions.values()) {
			if (s.verified) {
				verified.add(s);
			}
		}
		// Compares b to a, so the newest created date sorts first, matching the order the list
		// shows.
		verified.sort((a, b) -> b.created.compareTo(a.created));
		return verified;
	}

	/** Adds a verified submission through the server's API, as the thank-you screen's upload does. */
	private static String addSubmission() throws Exception {
		// Reads the new submission's id from the JSON reply; the video and verify posts then make
		// it a verified submission that the list can show.
		String id = new JSONObject(post("api/submissions?song_id=2&name=Hidde&email=h%40example.org&age=10"))
				.getString("id");
		post("api/submissions/" + id + "/video");
		post("api/submissions/" + id + "/verify");
		return id;
	}

	/**
	 * Sends a POST with a one-byte body to the configured website and returns the reply body as
	 * UTF-8 text.
	 */
	private static String post(String path) throws Exception {
		String website = ((Karaoke) RuntimeEnvironment.getApplication()).configuration.getProperty("website");
		HttpURLConnection connection = (HttpURLConnection) new URL(website + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(1);
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private View row(int position) {
		// Gives layout and image loading 100 ms first. It then scrolls 50 px at a time, at most 20
		// times, until the position is on screen, and maps the adapter position to a child index
		// by subtracting the first visible position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < 20 && position > list.getLastVisiblePosition(); i++) {
			list.scrollListBy(50);
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String dutch(java.util.Date date) {
		return new SimpleDateFormat("dd MMM yyyy", new Locale("nl", "NL")).format(date);
	}

	@Test
	public void listShowsFourAtATimeMoreOnScrollAndReloads() throws Exception {
		// The loading dialog has the "even geduld" title and must already be dismissed once the
		// first page is in.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.even_geduld), shadowOf(progress).getTitle().toString());
		assertTrue(shadowOf(progress).hasBeenDismissed());
		List<KaraokeServer.Submission> served = served();
		// Waits for the fourth item's image so every row's ImageView can be compared with its
		// item's bitmap.
		AppHost.waitUntil(() -> ((Submission) list.getItemAtPosition(3)).imageBitmap != null);
		for (int i = 0; i < 4; i++) {
			Submission shown = (Submission) list.getItemAtPosition(i);
			KaraokeServer.Submission s = served.get(i);
			View row = row(i);
			assertEquals(s.id, shown.submissionId);
			assertEquals(s.name + ", " + s.age + " jaar", text(row, R.id.nameTextField));
			assertEquals(dutch(s.created), text(row, R.id.dateTextField));
			assertEquals(shown.song.title, text(row, R.id.songTitleTextField));
			assertSame(shown.imageBitmap,
					((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getBitmap());
		}

		// a new submission on the server shifts the pages by one: the next page repeats an entry
		String added = addSubmission();
		// Selects the last item and fires a scroll-idle event to load the next page. It waits for
		// the count to grow and stops once the list holds as many items as served() returned.
		for (int count = 4; count < served.size(); count = list.getCount()) {
			list.setSelection(count - 1);
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			final int before = count;
			AppHost.waitUntil(() -> list.getCount() > before);
		}
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < list.getCount(); i++) {
			ids.add(((Submission) list.getItemAtPosition(i)).submissionId);
		}
		// Unique ids and row count both equal the served count, so the repeated entry is shown
		// once; the new submission is not in the paged list.
		assertEquals(served.size(), ids.size());
		assertEquals(served.size(), list.getCount());
		assertFalse(ids.contains(added));

		ListAdapter paged = list.getAdapter();
		// The refresh button builds a new adapter with a fresh first page, now headed by the
		// newest submission.
		main.findViewById(R.id.imageButton1).performClick();
		AppHost.waitUntil(() -> list.getAdapter() != paged && list.getCount() == 4);
		assertEquals(added, ((Submission) list.getItemAtPosition(0)).submissionId);
		ListAdapter refreshed = list.getAdapter();
		// The reload broadcast must also replace the adapter and bring back a first page of four.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Karaoke.ACTION_RELOAD));
		AppHost.waitUntil(() -> list.getAdapter() != refreshed && list.getCount() == 4);
	}

	@Test
	public void likeTogglesHeartAndCountAndIsRememberedAcrossRestarts() throws Exception {
		Submission shown = (Submission) list.getItemAtPosition(1);
		// This is the server's own object, so its like count can be watched while the app's
		// request is in flight.
		KaraokeServer.Submission onServer = AppHost.karaokeServer.submissions.get(shown.submissionId);
		int likes = onServer.likes;
		View row = row(1);
		assertFalse(row.findViewById(R.id.likeButton).isSelected());
		row.findViewById(R.id.likeButton).performClick();
		// The heart and the count change at once, before the server has answered; the wait on the
		// next line then checks the server's count.
		assertLike(row, true, likes + 1);
		AppHost.waitUntil(() -> onServer.likes == likes + 1);

		// After a relaunch the same submission must still show as liked, and a second tap must
		// undo the like on screen and on the server.
		main.finish();
		main = (MainActivity) AppHost.launch();
		openSubmissions();
		row = row(1);
		assertEquals(shown.submissionId, ((Submission) list.getItemAtPosition(1)).submissionId);
		assertLike(row, true, likes + 1);
		row.findViewById(R.id.likeButton).performClick();
		assertLike(row, false, likes);
		AppHost.waitUntil(() -> onServer.likes == likes);
	}

	private static void assertLike(View row, boolean liked, int likes) {
		assertEquals(liked, row.findViewById(R.id.likeButton).isSelected());
		assertEquals(String.valueOf(likes), text(row, R.id.likeTextView));
		// The like count's background is the active heart when liked and the plain heart
		// otherwise.
		assertEquals(liked ? R.drawable.heart_active : R.drawable.heart,
				shadowOf(row.findViewById(R.id.likeTextView).getBackground()).getCreatedFromResId());
	}

	@Test
	public void tapOpensDetailsAndPlaysTheClipOncePrepared() throws Exception {
		Submission shown = (Submission) list.getItemAtPosition(1);
		AppHost.waitUntil(() -> shown.imageBitmap != null);
		list.performItemClick(row(1), 1, list.getItemIdAtPosition(1));
		shadowOf(Looper.getMainLooper()).idle();
		View details = main.findViewById(R.id.videoView1).getRootView();
		assertEquals(shown.name + ", " + shown.age + " jaar", text(details, R.id.nameTextField));
		assertEquals(dutch(shown.creationDate), text(details, R.id.dateTextField));
		assertEquals(shown.song.title, text(details, R.id.headerTextField));
		ImageView thumbnail = (ImageView) main.findViewById(R.id.thumbnail);
		assertSame(shown.imageBitmap, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
		View play = main.findViewById(R.id.playButton);
		// The play button stays hidden until the video reports that it is prepared.
		assertEquals(View.GONE, play.getVisibility());

		VideoView video = (VideoView) main.findViewById(R.id.videoView1);
		ShadowVideoView shadowVideo = shadowOf(video);
		// The VideoView's address must serve exactly the bytes the server stores for this
		// submission.
		try (InputStream clip = new URL(shadowVideo.getVideoURIString()).openStream()) {
			assertArrayEquals(AppHost.karaokeServer.submissions.get(shown.submissionId).video, clip.readAllBytes());
		}
		// Robolectric's VideoView does not prepare by itself, so the test calls its prepared
		// listener directly.
		shadowVideo.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, thumbnail.getVisibility());
		assertEquals(View.GONE, play.getVisibility());
		assertTrue(video.isPlaying());
		boolean controls = false;
		// The MediaController is shown in a window of its own, so every window the window manager
		// holds is searched for a visible one.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
			controls |= window.findViewByPredicate(v -> v instanceof MediaController && v.isShown()) != null;
		}
		assertTrue(controls);
	}
}
