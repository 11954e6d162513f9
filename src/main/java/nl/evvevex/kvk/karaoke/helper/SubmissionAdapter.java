/*
 * Holds submissions fetched page by page through Api and binds each one to a row with name, age,
 * song title, a Dutch-formatted date, a thumbnail and a like toggle. loadSubmissions requests a
 * page, and parseSubmissions turns its JSON items into Submission objects, leaving out items that
 * fail to parse or whose id is already in the list. The first response with a nonzero total sets
 * total, which the scroll listener uses to stop paging. Likes are kept on the device as a
 * comma-separated id list in SharedPreferences: a click flips membership, changes the count, calls
 * the like or unlike API, and displayLikes redraws from that list.
 */
package nl.evvevex.kvk.karaoke.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import nl.melbetra.customviews.CustomTextView;
import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.api.Api;
import nl.evvevex.kvk.karaoke.api.Callback;
import nl.evvevex.kvk.karaoke.api.Response;
import nl.evvevex.kvk.karaoke.model.SongFactory;
import nl.evvevex.kvk.karaoke.model.Submission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmissionAdapter extends ArrayAdapter<Submission>
{
	public SubmissionAdapter(Context context, int resource)
	{
		super(context, resource);
	}

	/**
	 * Number of submissions the server reports; while it is zero, each parsed page may set it.
	 */
	public int total = 0;

	private static class ViewHolder
	{
		ImageView mImageView;
		ImageView mPlayButton;
		CustomTextView mSongTitle;
		CustomTextView mName;
		CustomTextView mDate;
		CustomTextView mLikeLabel;
		Button mBigLikeButton;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Submission submission = getItem(position);
		 
		final ViewHolder viewHolder;

		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.fragment_submission_list_item, null);
			viewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.imageView1);

			viewHolder.mPlayButton = (ImageView) convertView
					.findViewById(R.id.imageView2);
			viewHolder.mSongTitle = (CustomTextView) convertView
					.findViewById(R.id.songTitleTextField);
			viewHolder.mName = (CustomTextView) convertView
					.findViewById(R.id.nameTextField);
			viewHolder.mDate = (CustomTextView) convertView
					.findViewById(R.id.dateTextField);
			viewHolder.mLikeLabel = (CustomTextView) convertView
					.findViewById(R.id.likeTextView);
			
			viewHolder.mBigLikeButton = (Button) convertView
					.findViewById(R.id.likeButton);
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// An age of "9" reads "<name>, 9 jaar".
		viewHolder.mName.setText(submission.name + ", "
				+ submission.age + " jaar");
		if (submission.song != null)
		{
			viewHolder.mSongTitle.setText(submission.song.title);
		}
		
		// Dutch locale gives Dutch month abbreviations; parseSubmissions adds only submissions
		// whose date was parsed.
		DateFormat dfparts = new SimpleDateFormat("dd MMM yyyy", new Locale("nl", "NL"));

		viewHolder.mDate.setText(dfparts
				.format(submission.creationDate));

		viewHolder.mImageView.setVisibility(View.VISIBLE);
		viewHolder.mPlayButton.setVisibility(View.VISIBLE);
		// The placeholder is set first so a recycled row never keeps the previous submission's
		// thumbnail; a loaded bitmap then replaces it.
		viewHolder.mImageView.setImageDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.placeholder_song));
		if (submission.imageBitmap != null)
		{
			viewHolder.mImageView.setImageBitmap(submission.imageBitmap);
		}
		
		// Set again on every bind so the listener captures this row's submission and holder, not
		// those of the item the recycled view showed before.
		viewHolder.mBigLikeButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Toggles by the stored list: an id already liked is decremented and unliked,
				// otherwise incremented and liked, so 4 likes become 5 with the id stored. The API
				// calls get null callbacks, and the count changes only in memory.
				int newLikes = submission.likes;
				if (didLike(submission.submissionId))
				{
					newLikes--;
					Api.unlikeSubmission(submission.submissionId, null);
				}
				else
				{
					newLikes++;
					Api.likeSubmission(submission.submissionId, null);
				}
				submission.likes=newLikes;
				
				// Flips the id in the stored list the same way didLike checked it, so the heart
				// state and the count change together.
				storeLike(submission.submissionId);

				displayLikes(viewHolder,submission);
			}
		});

		displayLikes(viewHolder,submission);
		
		return convertView;
	}
	
	/**
	 * Reads SharedPreferences on each call to pick the selected state and heart drawable, then
	 * shows the in-memory count.
	 */
	public void displayLikes(ViewHolder viewHolder,Submission submission){
		if (didLike(submission.submissionId))
		{
			viewHolder.mBigLikeButton.setSelected(true);
			viewHolder.mLikeLabel.setBackground(this.getContext().getResources()
			.getDrawable(R.drawable.heart_active));
		}
		else
		{
			viewHolder.mBigLikeButton.setSelected(false);
			viewHolder.mLikeLabel.setBackground(this.getContext().getResources()
			.getDrawable(R.drawable.heart));
		}
		
		viewHolder.mLikeLabel.setText(Integer.toString(submission.likes));
	}

	public void loadSubmissions(int pageSize, int offset,
			final Callback callback)
	{
		Api.getSubmissions(pageSize, offset, new Callback()
		{
			@Override
			public void onStart()
			{
				if (callback != null)
				{
					callback.onStart();
				}
			}

			@Override
			public void onCompleted(Response response)
			{
				// Items are parsed only on HTTP 200, but the caller's callback runs for any
				// response so it can end its own loading state.
				if (response.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					parseSubmissions(response.getResponseData());
				}

				if (callback != null)
				{
					callback.onCompleted(response);
				}

			}
		});

	}

	public void parseSubmissions(JSONObject data)
	{
		try
		{
			JSONArray submissionList = (JSONArray) data.get("items");
			// Once total is nonzero it is kept; a page reporting 0 leaves it open for the next
			// page to set.
			if (total == 0)
			{
				total = (Integer) data.get("total");
			}
			for (int i = 0; i < submissionList.length(); i++)
			{
				JSONObject submissionData = submissionList.getJSONObject(i);
				Boolean exists = false;
				Submission candidate = parseSubmission(submissionData);
				if (candidate == null)
				{
					continue;
				}

				// Linear scan of every item already held for each candidate, so an id already
				// listed is not added twice.
				for (int t = 0; t < getCount(); t++)
				{
					Submission s = getItem(t);
					if (s.submissionId.equals(candidate.submissionId))
					{
						exists = true;
						break;
					}
				}
				if (!exists)
				{
					this.add(candidate);
				}

			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Every field is required: a missing key throws JSONException and a date not in the input
	 * pattern throws ParseException, and either makes this return null.
	 */
	@SuppressLint("SimpleDateFormat")
	public Submission parseSubmission(JSONObject submissionData)
	{
		Submission submission = new Submission();
		try
		{
			submission.submissionId = submissionData.getString("id");
			submission.name = submissionData.getString("name");
			submission.videoUrl = submissionData.getString("video");
			submission.thumbnailPath = submissionData.getString("thumbnail");
			submission.age = submissionData.getString("age");
			// Server dates are expected as e.g. "2014-03-05 14:30:00"; on a parse or JSON error
			// no submission is returned, and none is added.
			SimpleDateFormat inputFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			submission.creationDate = inputFormat.parse(submissionData
					.getString("creation_date"));
			submission.submissionPath = submissionData.getString("url");
			submission.likes = submissionData.getInt("likes");
			submission.reports = submissionData.getInt("reports");
			submission.favorite = submissionData.getInt("favorite");

			JSONObject songData = submissionData.getJSONObject("song");
			submission.song = SongFactory.parseSong(songData);
			// The adapter is attached before the thumbnail load starts.
			submission.setAdapter(this);
			submission.loadThumbnail();

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return null;
		}
		return submission;
	}
	
	// Likes stuff
	
	private Boolean didLike(String submissionId)
	{
		return getLikes().contains(submissionId);
	}
	
	private ArrayList<String> getLikes()
	{
		SharedPreferences prefs = this.getContext().getSharedPreferences("KVK Karaoke",Context.MODE_PRIVATE);
		// An absent key gives an empty string, which yields an empty list.
		String s=prefs.getString("KVK_likes", "");
		
		// StringTokenizer skips empty tokens, so the trailing comma that storeLike writes adds no
		// empty id: "12,40," gives [12, 40].
		StringTokenizer tokenizer=new StringTokenizer(s,",");
		ArrayList<String> tokens=new ArrayList<String>();
		
		while(tokenizer.hasMoreTokens()){
			tokens.add(tokenizer.nextToken());
		}
		return tokens;
		
	}
	
	private void storeLike(String submissionId)
	{
		ArrayList<String> likes = getLikes();
		if (likes.contains(submissionId))
		{
			// remove(Object) deletes the first matching id string.
			likes.remove(submissionId);
		}
		else
		{
			likes.add(submissionId);
		}
		SharedPreferences prefs = this.getContext().getSharedPreferences("KVK Karaoke",Context.MODE_PRIVATE);
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		StringBuilder b=new StringBuilder();
		for(String s : likes){
			b.append(s);
			b.append(",");
		}
		// Every id, the last one included, is followed by a comma, which getLikes ignores when
		// reading.
		prefsEditor.putString("KVK_likes", b.toString());
		// commit writes synchronously on the calling thread, which here is the click handler's
		// thread.
		prefsEditor.commit();

	}
}
