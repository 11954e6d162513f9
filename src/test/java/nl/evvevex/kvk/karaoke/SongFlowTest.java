/*
 * Each test starts the app against AppHost's local servers, waits for the song list and walks one
 * part of the song flow with taps, swipes and lifecycle changes. It checks views, the shadow media
 * players and what the server stored. Time is moved on with SongHost.pass and passUntil, and click
 * and open let 100 ms go by after their action, so each check sees the state after queued work has
 * run. The helpers build on each other: open reaches a preview, toRecorder the recorder, and
 * toSubmitForm records past the minimum and solves the sum to reach the form.
 */
package nl.evvevex.kvk.karaoke;

import static nl.evvevex.kvk.karaoke.SongHost.pass;
import static nl.evvevex.kvk.karaoke.SongHost.player;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.evvevex.kvk.karaoke.model.Song;
import nl.evvevex.kvk.karaoke.helper.SongAdapter;
import nl.evvevex.kvk.karaoke.model.Submission;
import nl.evvevex.kvk.karaoke.server.KaraokeServer;
import nl.melbetra.customviews.LyricsViewWord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** The song flow from the list to the thank-you screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SongFlowTest {
	private Activity main;
	private Karaoke app;
	private List<Song> songs;

	@Before
	public void setUp() throws Exception {
		// startServers does nothing once a server exists, so all tests share one server and the
		// submissions it has stored.
		AppHost.startServers();
		main = AppHost.launch();
		app = (Karaoke) RuntimeEnvironment.getApplication();
		songs = app.songFactory.songs;
		SongHost.setUp(main);
		pass(100);
	}

	@Test
	public void listShowsSongsInTurningColoursWithCoversAndTapOpensPreview() {
		ListView list = (ListView) view(android.R.id.list);
		// Covers load in the background; the check waits until every Song has a bitmap, then lets
		// the list redraw.
		SongHost.passUntil(() -> songs.stream().allMatch(s -> s.getImageBitmap() != null));
		pass(100);
		int[] colours = { R.color.blue, R.color.green, R.color.yellow, R.color.orange, R.color.red, R.color.purple };
		// This assumes every song's row is on screen, since getChildCount counts only the rows
		// that are laid out.
		assertEquals(songs.size(), list.getChildCount());
		for (int i = 0; i < songs.size(); i++) {
			View row = list.getChildAt(i);
			assertEquals(songs.get(i).title, text(row, R.id.customTextField1));
			assertEquals(songs.get(i).albumTitle, text(row, R.id.customTextField2));
			// Backgrounds cycle through six colours by position: row 0 is blue, row 6 is blue
			// again and row 7 is green.
			assertEquals(main.getColor(colours[i % 6]), ((ColorDrawable) row.getBackground()).getColor());
			ImageView cover = (ImageView) row.findViewById(R.id.imageView1);
			// assertSame demands the very bitmap the Song holds, not an equal copy.
			assertSame(songs.get(i).getImageBitmap(), ((BitmapDrawable) cover.getDrawable()).getBitmap());
		}
		// a row recycled for a song whose image is not there yet shows none
		Song unloaded = new Song();
		unloaded.title = "Nieuw";
		unloaded.image = "/media/images/nieuw.png";
		SongAdapter adapter = new SongAdapter(main, R.layout.fragment_song_list_item,
				new ArrayList<>(Arrays.asList(songs.get(0), unloaded)));
		// The row built for song 0, with its cover set, is passed back as convertView for the
		// unloaded song.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		assertNull(((ImageView) row.findViewById(R.id.imageView1)).getDrawable());
		open(1);
		assertEquals(songs.get(1).title, text(main.getWindow().getDecorView(), R.id.customTextField1));
	}

	@Test
	public void previewPlaysTogglesTracksScrubsSetsVolumeAndFollowsLyrics() {
		Song song = open(0);
		assertEquals(song.title, text(main.getWindow().getDecorView(), R.id.customTextField1));
		SeekBar scrub = (SeekBar) view(R.id.scrubBar);
		View play = view(R.id.playButton), toggle = view(R.id.button1);
		ViewGroup lyrics = (ViewGroup) view(R.id.lyricsContainer);
		// Play works only once the track is prepared, which the enabled scrub bar shows, and the
		// lyric lines are built.
		SongHost.passUntil(() -> scrub.isEnabled() && lyrics.getChildCount() > 0);
		click(R.id.playButton);
		assertDrawable(R.drawable.pause_button, play.getBackground());
		assertPlaying(song.getAudioFile(), 0);
		// After 4.1 s the played label reads 0:04, and the remaining label is checked against
		// duration − 5, so a 30 s song shows -0:25.
		pass(4100);
		assertEquals("0:04", text(R.id.timePlayedLabel));
		assertEquals("-0:" + (song.durationInSeconds - 5), text(R.id.timeRemainingLabel));
		// The first lyric line has passed and is hidden, and the container has moved up.
		assertEquals(View.INVISIBLE, lyrics.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, lyrics.getChildAt(1).getVisibility());
		assertTrue(lyrics.getY() < 0);
		// the line being sung (3-5 s) has its highlight running, the next (5-9 s) not yet
		assertNotNull(((LyricsViewWord) ((ViewGroup) lyrics.getChildAt(1)).getChildAt(0)).wordActive.getAnimation());
		assertNull(((LyricsViewWord) ((ViewGroup) lyrics.getChildAt(2)).getChildAt(0)).wordActive.getAnimation());

		// Taps at a quarter and at three quarters of the toggle's width select the vocal and the
		// instrumental track; the last call swipes from right to left.
		int w = toggle.getWidth();
		toggle(w / 4, w / 4, song.getAudioFile());
		toggle(w * 3 / 4, w * 3 / 4, song.getAudioFileInstrumental());
		// Switching tracks ends the previous player, now the second newest, and the instrumental
		// icon becomes fully opaque.
		assertEquals(ShadowMediaPlayer.State.END, SongHost.players.get(SongHost.players.size() - 2).getState());
		assertEquals(1f, view(R.id.iconNoVocals).getAlpha(), 0);
		assertEquals(0f, view(R.id.iconVocals).getAlpha(), 0);
		toggle(w * 3 / 4, w / 4, song.getAudioFile());

		// The target x is the middle of the track area between the paddings; width 500 with
		// paddings of 20 and 20 gives 20 + 230 = 250.
		SongHost.swipe(scrub, scrub.getPaddingLeft() + (scrub.getWidth() - scrub.getPaddingLeft()
				- scrub.getPaddingRight()) / 2f, scrub.getWidth() / 2f);
		// Half the duration in ms, duration × 500, within 300 ms; a 30 s song lands near 15000 and
		// shows 0:15.
		assertEquals(song.durationInSeconds * 500, player().getCurrentPositionRaw(), 300);
		assertEquals("0:" + song.durationInSeconds / 2, text(R.id.timePlayedLabel));
		SeekBar volume = (SeekBar) view(R.id.volumeBar);
		// Swiping to the last pixel sets the music stream to its maximum.
		SongHost.swipe(volume, volume.getWidth() - 1, volume.getWidth() - 1);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		click(R.id.playButton);
		assertDrawable(R.drawable.play_button, play.getBackground());
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		// leaving the app releases the player; back on the screen play starts the track again
		ActivityController<? extends Activity> controller = AppHost.main.pause().stop();
		assertEquals(ShadowMediaPlayer.State.END, player().getState());
		controller.restart().resume();
		// A new player must be prepared before play can start it again from 0.
		SongHost.passUntil(() -> scrub.isEnabled() && player().getState() == ShadowMediaPlayer.State.PREPARED);
		click(R.id.playButton);
		assertPlaying(song.getAudioFile(), 0);
		click(R.id.playButton);
		// Back is sent as a down and an up event; the preview leaves and its player is released.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pass(100);
		assertNull(main.findViewById(R.id.playButton));
		assertEquals(ShadowMediaPlayer.State.END, player().getState());
	}

	@Test
	public void recorderCountsDownAsksBeforeTheMinimumAndStopsIntoReview() throws Exception {
		// The recorder forces landscape, hides the tab bar and opens camera 1.
		Song song = toRecorder(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertEquals(View.GONE, tabs().getTabWidget().getVisibility());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The label counts down the 10 s minimum; after 3.1 s of filming it reads 0:07.
		assertEquals("Nog 0:10 opnemen", text(R.id.recordingTimeLabel));
		click(R.id.imageButton1);
		SongHost.film();
		assertPlaying(song.getAudioFileInstrumental(), 0);
		pass(3100);
		assertEquals("Nog 0:07 opnemen", text(R.id.recordingTimeLabel));
		// By then the lyrics streamer's second child has been given a positive width.
		assertTrue(((ViewGroup) view(R.id.lyricsStreamerView)).getChildAt(1).getLayoutParams().width > 0);

		// Stopping before the minimum asks for confirmation; the positive button keeps recording,
		// so one more second brings the label to 0:06.
		click(R.id.imageButton1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.weet_je_het_zeker), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(1000);
		assertEquals("Nog 0:06 opnemen", text(R.id.recordingTimeLabel));
		click(R.id.imageButton1);
		// The negative button discards the take: the countdown goes back to 0:10 and the
		// instrumental to position 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		pass(100);
		assertEquals("Nog 0:10 opnemen", text(R.id.recordingTimeLabel));
		assertEquals(0, player().getCurrentPositionRaw());
		// Each recorder preparation logs an onPostExecute: line; a count of two means the recorder
		// was prepared again after the discard.
		SongHost.passUntil(() -> recordersPrepared() == 2);

		click(R.id.imageButton1);
		// a clip with no frame to read still opens the review
		SongHost.film(false);
		// 10.1 s passes the minimum, so the label switches to recording_enough and a stop opens
		// the review, where the tab bar is visible again.
		pass(10100);
		assertEquals(main.getString(R.string.recording_enough), text(R.id.recordingTimeLabel));
		click(R.id.imageButton1);
		assertNotNull(view(R.id.parental_puzzle));
		assertEquals(View.VISIBLE, tabs().getTabWidget().getVisibility());
	}

	@Test
	public void recordTappedWhileTheTrackPreparesPlaysItOnceReadyAndAReturnStartsTheTakeOver() throws Exception {
		Song song = songs.get(0);
		// A 3000 ms preparation delay on the instrumental keeps the player in PREPARING when
		// record is tapped.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAudioFileInstrumental()),
				new ShadowMediaPlayer.MediaInfo(song.durationInSeconds * 1000, 3000));
		open(0);
		click(R.id.button2);
		SongHost.passUntil(() -> view(R.id.imageButton1).getVisibility() == View.VISIBLE);
		assertEquals(ShadowMediaPlayer.State.PREPARING, player().getState());
		click(R.id.imageButton1);
		// The tap is not lost: once the player is prepared, the instrumental starts from 0.
		SongHost.passUntil(() -> player().getState() != ShadowMediaPlayer.State.PREPARING);
		assertPlaying(song.getAudioFileInstrumental(), 0);

		// Leaving and returning during the take resets the countdown to 0:10 once a new recorder
		// and player are ready, and record plays from 0 again.
		AppHost.main.pause().stop().restart().resume();
		SongHost.passUntil(() -> recordersPrepared() == 2 && player().getState() == ShadowMediaPlayer.State.PREPARED);
		assertEquals("Nog 0:10 opnemen", text(R.id.recordingTimeLabel));
		click(R.id.imageButton1);
		assertPlaying(song.getAudioFileInstrumental(), 0);
	}

	@Test
	public void anUnreachableTrackLeavesPreviewAndRecorderOpen() {
		Song song = songs.get(1);
		for (String url : new String[] { song.getAudioFile(), song.getAudioFileInstrumental() }) {
			// Setting either track as the data source throws, so neither player gets past IDLE.
			ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
		}
		open(1);
		click(R.id.playButton);
		// Play fails without a crash and keeps showing the play icon.
		assertDrawable(R.drawable.play_button, view(R.id.playButton).getBackground());
		click(R.id.button2);
		SongHost.passUntil(() -> view(R.id.imageButton1).getVisibility() == View.VISIBLE);
		click(R.id.imageButton1);
		// The recorder still opens, and record leaves the player IDLE.
		assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
	}

	@Test
	public void reviewShowsThumbnailPlaysClipAndTheSumGatesSubmit() throws Exception {
		toRecorder(2);
		click(R.id.imageButton1);
		String clip = SongHost.film();
		// Filming runs for one song length plus 0.5 s, after which the review shows.
		pass(songs.get(2).durationInSeconds * 1000 + 500);
		ImageView thumbnail = (ImageView) view(R.id.imageView1);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		// The review shows a thumbnail 320 pixels wide and is loaded with the filmed clip's URI.
		assertEquals(320, thumbnail.getDrawable().getIntrinsicWidth());
		VideoView video = (VideoView) view(R.id.videoView1);
		ShadowVideoView shadowVideo = shadowOf(video);
		assertEquals(clip, shadowVideo.getVideoURIString());
		video.start();
		assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
		// Starting the video hides the thumbnail.
		assertEquals(View.INVISIBLE, thumbnail.getVisibility());

		View submit = view(R.id.imageButton2);
		EditText answer = (EditText) view(R.id.parental_answer);
		// For a puzzle such as "3 + 4 = ?", removing " = ?" and splitting on " + " gives 3 and 4,
		// so the right answer is 7.
		String[] sum = text(R.id.parental_puzzle).replace(" = ?", "").split(" \\+ ");
		int right = Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]);
		// An empty answer and one that is too high both keep submit disabled.
		for (String wrong : new String[] { "", "" + (right + 1) }) {
			answer.setText(wrong);
			assertFalse(submit.isEnabled());
		}
		answer.setText("" + right);
		assertTrue(submit.isEnabled());

		// imageButton1 on the review goes back to the recorder, with the tab bar hidden again.
		click(R.id.imageButton1);
		pass(100);
		assertNotNull(view(R.id.recordingTimeLabel));
		assertEquals(View.GONE, tabs().getTabWidget().getVisibility());
	}

	@Test
	public void submitFormRemembersTheUserRefusesAnEmptyFieldAndCreatesTheSubmission() throws Exception {
		// Name and age are prefilled from the preferences but e-mail is not, so the first submit
		// meets an empty field.
		app.getSharedPreferences("KVK Karaoke", Context.MODE_PRIVATE).edit()
				.putString(Karaoke.ARG_SHARED_USERNAME, "Iris").putString(Karaoke.ARG_SHARED_AGE, "10").commit();
		Song song = toSubmitForm();
		assertEquals("Iris", text(R.id.nameEditText));
		int before = server().submissions.size();
		click(R.id.submitButton);
		assertEquals(main.getString(R.string.vul_alle_velden_in), ShadowToast.getTextOfLatestToast());
		// The refused submit never reaches the server, whose submission count is unchanged.
		assertEquals(before, server().submissions.size());

		KaraokeServer.Submission s = submit("iris@example.org");
		assertEquals(song.songId, s.songId);
		assertEquals("Iris", s.name);
		assertEquals("iris@example.org", s.email);
		assertEquals("10", s.age);
		// The uploaded thumbnail must equal the last file that listFiles gives for the app's
		// Pictures directory.
		File[] images = app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles();
		assertArrayEquals(Files.readAllBytes(images[images.length - 1].toPath()), s.thumbnail);
		// The e-mail typed for the submit has now been saved.
		assertEquals("iris@example.org", app.getSharedPreferences("KVK Karaoke", Context.MODE_PRIVATE)
				.getString(Karaoke.ARG_SHARED_EMAIL, null));
	}

	@Test
	public void termsOpenFromTheFormAndCloseBackToIt() throws Exception {
		toSubmitForm();
		((EditText) view(R.id.nameEditText)).setText("Joris");
		click(R.id.termsButton);
		// The terms screen replaces the form, so the name field is gone while the terms text
		// shows.
		assertNull(main.findViewById(R.id.nameEditText));
		assertTrue(shows(main.getString(R.string.voorwaarden_tekst)));
		click(R.id.imageButton1);
		assertFalse(shows(main.getString(R.string.voorwaarden_tekst)));
		// Closing the terms returns to the same form, and the typed name is kept.
		assertEquals("Joris", text(R.id.nameEditText));
	}

	@Test
	public void thankYouUploadsVerifiesAndShowsTheReloadedSubmissions() throws Exception {
		TabHost tabs = tabs();
		tabs.setCurrentTabByTag("submissions");
		// Waits until the submissions tab lists at least one Submission before returning to
		// karaoke.
		SongHost.passUntil(() -> ((ListView) view(android.R.id.list)).getCount() > 0
				&& ((ListView) view(android.R.id.list)).getItemAtPosition(0) instanceof Submission);
		tabs.setCurrentTabByTag("karaoke");
		pass(100);
		toSubmitForm();
		((EditText) view(R.id.nameEditText)).setText("Kees");
		((EditText) view(R.id.ageEditText)).setText("11");
		((EditText) view(R.id.emailEditText)).setText("kees@example.org");
		KaraokeServer server = server();
		int before = server.submissions.size();
		// performClick must return true, which means the submit listener ran.
		assertTrue(view(R.id.submitButton).performClick());
		// the server holds the upload while the user leaves the app and comes back
		synchronized (server) {
			while (server.submissions.size() == before) {
				// wait(10) releases the monitor while polling until the create request has been
				// stored.
				server.wait(10);
			}
			// The progress bar marks the thank-you screen; the lifecycle round trip then happens
			// while the monitor is still held.
			SongHost.passUntil(() -> main.findViewById(R.id.progressBar1) != null);
			AppHost.main.pause().stop().restart().resume();
			pass(100);
		}
		// The new submission is the first one past the earlier count, in the order that values()
		// iterates.
		KaraokeServer.Submission s = server.submissions.values().stream().skip(before).findFirst().get();
		View button = view(R.id.button1);
		SongHost.passUntil(() -> button.getVisibility() == View.VISIBLE && s.verified);
		pass(100);
		// Exactly one Uploaded Video log line shows that the return to the app did not start a
		// second upload.
		assertEquals(1, ShadowLog.getLogsForTag(Karaoke.TAG).stream().filter(l -> l.msg.startsWith("Uploaded Video")).count());
		assertArrayEquals(SongHost.CLIP, s.video);
		assertTrue(shows(main.getString(R.string.bedankt_voor_je_inzending)));

		// The thank-you button switches to the submissions tab, whose reloaded list starts with
		// the new submission.
		button.performClick();
		pass(100);
		assertEquals("submissions", tabs.getCurrentTabTag());
		ListView list = (ListView) view(android.R.id.list);
		SongHost.passUntil(() -> list.getCount() > 0
				&& ((Submission) list.getItemAtPosition(0)).submissionId.equals(s.id));
		// The karaoke tab is back at the song list, with its stack emptied.
		tabs.setCurrentTabByTag("karaoke");
		pass(100);
		assertEquals(songs.get(0), ((ListView) view(android.R.id.list)).getItemAtPosition(0));
	}

	private Song open(int position) {
		ListView list = (ListView) view(android.R.id.list);
		// Clicks through the ListView with the row view at that position, so the row must be on
		// screen.
		list.performItemClick(list.getChildAt(position), position, position);
		pass(100);
		return songs.get(position);
	}

	private Song toRecorder(int position) {
		Song song = open(position);
		click(R.id.button2);
		// The recorder is ready when the record button shows and the scrub bar knows the track's
		// length.
		SongHost.passUntil(() -> view(R.id.imageButton1).getVisibility() == View.VISIBLE
				&& ((SeekBar) view(R.id.scrubBar)).getMax() > 0);
		pass(100);
		return song;
	}

	private Song toSubmitForm() throws Exception {
		Song song = toRecorder(0);
		click(R.id.imageButton1);
		SongHost.film();
		// 10.1 s of filming passes the 10 s minimum, so the following stop opens the review
		// directly.
		pass(10100);
		click(R.id.imageButton1);
		// The sum is solved the same way as in the review test before imageButton2 submits it.
		String[] sum = text(R.id.parental_puzzle).replace(" = ?", "").split(" \\+ ");
		((EditText) view(R.id.parental_answer)).setText("" + (Integer.parseInt(sum[0]) + Integer.parseInt(sum[1])));
		click(R.id.imageButton2);
		return song;
	}

	/** Fills in the e-mail, submits and waits for the thank-you screen; returns what the server stored. */
	private KaraokeServer.Submission submit(String email) {
		int before = server().submissions.size();
		((EditText) view(R.id.emailEditText)).setText(email);
		click(R.id.submitButton);
		SongHost.passUntil(() -> main.findViewById(R.id.progressBar1) != null);
		// Exactly one submission must have been added by this submit.
		assertEquals(before + 1, server().submissions.size());
		KaraokeServer.Submission last = null;
		for (KaraokeServer.Submission s : server().submissions.values()) {
			last = s;
		}
		return last;
	}

	private static KaraokeServer server() {
		return AppHost.karaokeServer;
	}

	private int recordersPrepared() {
		// Counts the onPostExecute: lines logged under Karaoke.TAG.
		return (int) ShadowLog.getLogsForTag(Karaoke.TAG).stream().filter(l -> l.msg.startsWith("onPostExecute:")).count();
	}

	private TabHost tabs() {
		return (TabHost) view(android.R.id.tabhost);
	}

	private View view(int id) {
		View view = main.findViewById(id);
		// A missing view fails with its resource entry name in the message, such as "no view
		// scrubBar".
		assertNotNull("no view " + main.getResources().getResourceEntryName(id), view);
		return view;
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		// performClick returns true only when a click listener ran, so a view without one fails
		// here.
		assertTrue(view(id).performClick());
		pass(100);
	}

	private boolean shows(String text) {
		return shows(main.getWindow().getDecorView(), text);
	}

	private static boolean shows(View view, String text) {
		// isShown is false when the view or any of its ancestors is not visible, so hidden
		// subtrees are skipped.
		if (!view.isShown()) {
			return false;
		}
		// Matches the whole text exactly, searching depth first.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void assertDrawable(int id, Drawable drawable) {
		// Compares the resource id the drawable was created from, as its shadow recorded it.
		assertEquals(id, shadowOf(drawable).getCreatedFromResId());
	}

	/** A tap or swipe on the vocals toggle; the track then playing keeps the position. */
	private void toggle(float fromX, float toX, String url) {
		// The position is read before the swipe, so the track playing afterwards must have started
		// within 500 ms of it.
		int at = player().getCurrentPositionRaw();
		SongHost.swipe(view(R.id.button1), fromX, toX);
		assertPlaying(url, at);
	}

	/** The newest player plays url from about the given position on. */
	private static void assertPlaying(String url, int from) {
		ShadowMediaPlayer player = player();
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// Accepts positions from from up to 499 ms past it, so 0 to 499 for a fresh start.
		assertTrue(player.getCurrentPositionRaw() >= from && player.getCurrentPositionRaw() < from + 500);
	}
}
