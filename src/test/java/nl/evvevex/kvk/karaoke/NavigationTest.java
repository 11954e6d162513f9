/*
 * Drives the main activity, launched through the splash screen, across both tabs. It opens a song
 * preview in the karaoke tab and checks that the volume keys move the music stream and the
 * preview's volume bar together. It then opens a submission in the submissions tab. It checks that
 * switching tabs keeps each tab's open screen, and that back pops the current tab's screen before
 * it finishes the activity.
 */
package nl.evvevex.kvk.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;

import nl.evvevex.kvk.karaoke.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Back, the volume keys and each tab's own stack. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	private MainActivity main;

	/**
	 * Switches tabs by tag and idles the main looper, so posted work for the switch is done before
	 * the checks.
	 */
	private void show(String tab) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A full key press needs both the down and the up event; the looper idles afterwards so their
	 * effects are visible.
	 */
	private void press(int keyCode) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tapFirst() {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Lists fill from the server on background threads, so the tap waits until the first row
		// exists.
		AppHost.waitUntil(() -> list.getCount() > 0);
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backPopsTheTabsStackVolumeKeysMoveTheBarAndTabsKeepTheirStacks() throws Exception {
		// Every media source reports a 30 s duration and no preparation delay, so no real audio is
		// needed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		AppHost.startServers();
		main = (MainActivity) AppHost.launch();
		AudioManager audio = main.getSystemService(AudioManager.class);
		int volume = 5;
		// the phone's music volume (Robolectric's starts at 0, which it does not raise)
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		tapFirst();
		SeekBar volumeBar = (SeekBar) main.findViewById(R.id.volumeBar);
		// The bar starts at the stream's current volume of 5.
		assertEquals(volume, volumeBar.getProgress());
		press(KeyEvent.KEYCODE_VOLUME_UP);
		// Each volume key moves the stream by one step, and the bar follows it.
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(volume + 1, volumeBar.getProgress());
		press(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(volume, volumeBar.getProgress());

		// The submissions tab gets its own detail screen while the karaoke tab keeps its preview.
		show("submissions");
		tapFirst();
		assertNotNull(main.findViewById(R.id.videoView1));
		show("karaoke");
		assertNotNull(main.findViewById(R.id.volumeBar));
		// Back pops only the karaoke tab's stack, which returns it to the list of Song items.
		press(KeyEvent.KEYCODE_BACK);
		assertNull(main.findViewById(R.id.volumeBar));
		assertTrue(((ListView) main.findViewById(android.R.id.list)).getItemAtPosition(0) instanceof Song);

		show("submissions");
		assertNotNull(main.findViewById(R.id.videoView1));
		press(KeyEvent.KEYCODE_BACK);
		assertNull(main.findViewById(R.id.videoView1));
		// The first back closes the submission; the second, with that tab's stack empty, finishes
		// the activity.
		assertFalse(main.isFinishing());
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
	}
}
