/*
 * Inflates the song details layout to reach its LyricsStreamerView and feeds renderLyrics lines of
 * "start end word". It checks the number of line views in lyricsContainer and the grouped contents
 * of _lyrics.
 */
package nl.melbetra.customviews;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Map;

import nl.evvevex.kvk.karaoke.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricsStreamerViewTest {
	@Test
	public void aLineEndsAtAWordEndingInBrAndTimesAreMinutesOrSeconds() {
		LyricsStreamerView streamer = (LyricsStreamerView) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.fragment_song_details, null).findViewById(R.id.lyricsStreamerView);
		// "0:01.5" is 1.5 s and "1:03.5" is 63.5 s. "zijn[br]" and "voor[br]" end the two lines,
		// "[br]kinderen" does not end one, and the trailing "samen" has no closing [br], so no
		// third line appears.
		streamer.renderLyrics("0:01.5 2 Wij\n2 3.25 zijn[br]\n4 5 [br]kinderen\n1:02 1:03.5 voor[br]\n70 71 samen\n");
		assertEquals(2, ((ViewGroup) streamer.findViewById(R.id.lyricsContainer)).getChildCount());
		assertLine(streamer._lyrics.get(0), 1.5f, 3.25f, "Wij", "zijn");
		assertLine(streamer._lyrics.get(1), 4f, 63.5f, "kinderen", "voor");
	}

	/**
	 * Each line is a list whose first entry is a map holding the start of its first word and the
	 * end of its last word, followed by one map per word under "word".
	 */
	private static void assertLine(ArrayList<Object> line, float start, float end, String... words) {
		assertEquals(start, (Float) ((Map<?, ?>) line.get(0)).get("start"), 0.001);
		assertEquals(end, (Float) ((Map<?, ?>) line.get(0)).get("end"), 0.001);
		assertEquals(words.length, line.size() - 1);
		for (int i = 0; i < words.length; i++) {
			assertEquals(words[i], ((Map<?, ?>) line.get(i + 1)).get("word"));
		}
	}
}
