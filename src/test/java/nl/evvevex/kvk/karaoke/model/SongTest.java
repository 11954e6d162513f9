/*
 * Checks how getUnderbarName turns a song title into a name, and how SongFactory.parseSongs
 * handles a broken list entry.
 */
package nl.evvevex.kvk.karaoke.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongTest {
	@Test
	public void underbarNameKeepsLettersDigitsAndSpacesAsUnderscores() {
		Song song = new Song();
		// Trimmed and lower-cased; "é" and punctuation are dropped, and each inner space becomes
		// "_", so the double space gives "__".
		song.title = " Hé, Jij!  Daar 2 ";
		assertEquals("h_jij__daar_2", song.getUnderbarName());
	}

	@Test
	public void aMalformedItemEndsTheListAndAMissingFieldLeavesTheRestEmpty() throws Exception {
		SongFactory factory = new SongFactory();
		factory.songs = new ArrayList<>();
		// "kapot" is not an object, so parsing stops there and item 9 is never read. Item 8 has no
		// audio file field, so audioFile stays null.
		factory.parseSongs(new JSONObject(
				"{\"items\": [{\"id\": \"8\", \"title\": \"Acht\"}, \"kapot\", {\"id\": \"9\", \"title\": \"Negen\"}]}"));
		assertEquals(1, factory.songs.size());
		assertEquals("Acht", factory.songs.get(0).title);
		assertNull(factory.songs.get(0).audioFile);
	}
}
