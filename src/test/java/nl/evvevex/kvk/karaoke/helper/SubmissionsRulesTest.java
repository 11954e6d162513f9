/*
 * Tests SubmissionAdapter's paging, duplicate handling and like buttons without a network. The
 * anonymous adapter overrides loadSubmissions: it records each requested offset, feeds
 * parseSubmissions a page built by page() from a list of 10 items, and then completes the callback
 * with status 200. Parsing tests call parseSubmissions directly with hand-made pages. The scroll
 * test joins SubmissionsScrollListener to this adapter and checks which offsets were asked for.
 * The likes test seeds the "KVK_likes" preference, renders two rows and clicks their like buttons.
 */
package nl.evvevex.kvk.karaoke.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.api.Callback;
import nl.evvevex.kvk.karaoke.api.Response;
import nl.evvevex.kvk.karaoke.model.Submission;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The submission list's rules: paging, duplicate ids, the likes list in preferences. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionsRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Offsets passed to loadSubmissions, in the order they were requested; JUnit makes a new
	 * instance for each test, so the list starts out empty each time.
	 */
	private final List<Integer> offsets = new ArrayList<>();
	private final SubmissionAdapter adapter = new SubmissionAdapter(context, R.layout.fragment_submission_list_item) {
		@Override
		public void loadSubmissions(int pageSize, int offset, Callback callback) {
			offsets.add(offset);
			// The end is capped at the total of 10: offset 8 with a page size of 4 yields only s8
			// and s9.
			parseSubmissions(page(10, offset, Math.min(10, offset + pageSize)));
			// The callback runs only after parsing, so the adapter already holds the new items
			// when it is told the load completed.
			callback.onCompleted(new Response(200, ""));
		}
	};

	/**
	 * Builds a response whose items have ids "s" + i for i from `from` up to `to` − 1, every field
	 * filled in and a readable creation date, together with the given total.
	 */
	private static JSONObject page(int total, int from, int to) {
		try {
			JSONArray items = new JSONArray();
			for (int i = from; i < to; i++) {
				items.put(new JSONObject().put("id", "s" + i).put("name", "Kim").put("video", "v.mp4")
						.put("thumbnail", "t.jpg").put("age", "9").put("creation_date", "2014-03-05 14:30:00")
						.put("url", "s").put("likes", 0).put("reports", 0).put("favorite", 0).put("song", new JSONObject()));
			}
			return new JSONObject().put("items", items).put("total", total);
		} catch (Exception e) {
			// Turns the checked JSONException into an error, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	@Test
	public void totalComesFromTheFirstPageAndDuplicateIdsAreSkipped() throws Exception {
		adapter.parseSubmissions(page(5, 0, 2));
		// The second page says the total is 9 and repeats s1. The total stays 5, as read from the
		// first page, and s1 is not added again, leaving s0, s1 and s2.
		adapter.parseSubmissions(page(9, 1, 3));
		assertEquals(5, adapter.total);
		assertEquals(3, adapter.getCount());
		assertEquals("s2", adapter.getItem(2).submissionId);

		// an item whose date can't be read is left out
		JSONObject last = page(5, 3, 5);
		// This page holds s3 and s4. With s3's date unreadable, only s4 is added, so the count
		// goes from 3 to 4.
		last.getJSONArray("items").getJSONObject(0).put("creation_date", "gisteren");
		adapter.parseSubmissions(last);
		assertEquals(4, adapter.getCount());
		assertEquals("s4", adapter.getItem(3).submissionId);
	}

	@Test
	public void scrollingToTheEndAsksForTheNextChunkUntilTheTotal() {
		// Starts with s0–s3 out of 10.
		adapter.parseSubmissions(page(10, 0, 4));
		SubmissionsScrollListener listener = new SubmissionsScrollListener(adapter, 4);
		ListView list = new ListView(context);
		// Four idle events: the first asks for offset 4 (count 8), the second for offset 8 (count
		// 10, capped). The last two ask nothing, since the count has reached the total. The
		// expected offsets show chunks of four.
		for (int i = 0; i < 4; i++) {
			listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		assertEquals(Arrays.asList(4, 8), offsets);
		assertEquals(10, adapter.getCount());
	}

	@Test
	public void likesAreToggledInPreferencesByWholeIds() {
		SharedPreferences prefs = context.getSharedPreferences("KVK Karaoke", Context.MODE_PRIVATE);
		// "x12" starts with "x1", so the unselected first row shows that stored ids are matched
		// whole, not by prefix.
		prefs.edit().putString("KVK_likes", "x12,x3,").commit();
		adapter.add(submission("x1", 5));
		adapter.add(submission("x3", 2));
		ListView parent = new ListView(context);
		View first = adapter.getView(0, null, parent), second = adapter.getView(1, null, parent);
		// submission() sets no thumbnail, so the row's image falls back to the placeholder_song
		// drawable.
		assertEquals(R.drawable.placeholder_song,
				shadowOf(((ImageView) first.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		assertFalse(first.findViewById(R.id.likeButton).isSelected());
		assertTrue(second.findViewById(R.id.likeButton).isSelected());

		// Liking x1 appends it and raises its count from 5 to 6. Unliking x3 removes it from the
		// stored list and lowers its count from 2 to 1, leaving "x12,x1,".
		first.findViewById(R.id.likeButton).performClick();
		second.findViewById(R.id.likeButton).performClick();
		assertEquals("x12,x1,", prefs.getString("KVK_likes", null));
		assertTrue(first.findViewById(R.id.likeButton).isSelected());
		assertEquals("6", ((TextView) first.findViewById(R.id.likeTextView)).getText().toString());
		assertEquals("1", ((TextView) second.findViewById(R.id.likeTextView)).getText().toString());
	}

	/**
	 * Sets only the id, name, age, current date and like count; the thumbnail and all other fields
	 * stay unset.
	 */
	private static Submission submission(String id, int likes) {
		Submission s = new Submission();
		s.submissionId = id;
		s.name = "Kim";
		s.age = "9";
		s.creationDate = new Date();
		s.likes = likes;
		return s;
	}
}
