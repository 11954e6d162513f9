/*
 * Drives the launched app through its song preview. setUp starts the servers, launches the main
 * activity, prepares SongHost and clicks the first row of the song list, using SongHost.pass to
 * let time go by after each step. One test swipes the vocals toggle over different distances and
 * checks the player count and the newest player's track. The other sets a minimum recording time
 * and reads the countdown label before and after recording.
 */
package nl.evvevex.kvk.karaoke.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import nl.evvevex.kvk.karaoke.AppHost;
import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.SongHost;
import nl.evvevex.kvk.karaoke.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

/** The preview's vocals toggle (tap or swipe) and the recorder's countdown text. */
@RunWith(RobolectricTestRunner.class)
public class SongRulesTest {
	private Activity main;
	private Karaoke app;
	private Song song;

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
		main = AppHost.launch();
		app = (Karaoke) RuntimeEnvironment.getApplication();
		// The toggle test compares tracks against this song, so it expects row 0 of the list to
		// show the first song of the factory.
		song = app.songFactory.songs.get(0);
		SongHost.setUp(main);
		SongHost.pass(100);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		SongHost.pass(100);
	}

	@Test
	public void toggleTakesUpTo15PixelsAsATapOnAHalfAndMoreAsASwipe() {
		View toggle = main.findViewById(R.id.button1);
		int w = toggle.getWidth(), players = SongHost.players.size();
		// Moves 15 px from just left of the middle, which still counts as a tap: one new player is
		// expected, playing the instrumental track.
		SongHost.swipe(toggle, w / 2f - 10, w / 2f + 5);
		assertTrack(song.getAudioFileInstrumental(), players + 1);
		// Moves 16 px, one past the tap limit, so it counts as a swipe: the vocals track plays in
		// a second new player.
		SongHost.swipe(toggle, w - 5, w - 21);
		assertTrack(song.getAudioFile(), players + 2);
		// A 15 px tap on the left half asks for the vocals track, which already plays, so no
		// player is added.
		SongHost.swipe(toggle, 5, 20);
		assertTrack(song.getAudioFile(), players + 2);
	}

	/**
	 * Checks the number of players created and the newest player's data source, using the same
	 * URL-to-DataSource conversion as the player.
	 */
	private static void assertTrack(String url, int players) {
		assertEquals(players, SongHost.players.size());
		assertEquals(DataSource.toDataSource(url), SongHost.player().getDataSource());
	}

	@Test
	public void countdownShowsTheMinutesAndPaddedSecondsStillToRecord() {
		app.configuration.setProperty("minimumRecordingTime", "75");
		main.findViewById(R.id.button2).performClick();
		TextView label = (TextView) main.findViewById(R.id.recordingTimeLabel);
		View record = main.findViewById(R.id.imageButton1);
		// Waits until the record button shows and the label has text, because both appear only
		// after the click has taken effect.
		SongHost.passUntil(() -> record.getVisibility() == View.VISIBLE && label.length() > 0);
		// 75 seconds is shown as 1 minute and 15 seconds.
		assertEquals("Nog 1:15 opnemen", label.getText().toString());
		record.performClick();
		SongHost.pass(16100);
		// 75 − 16.1 = 58.9 seconds remain, shown as 0:59.
		assertEquals("Nog 0:59 opnemen", label.getText().toString());
	}
}
