/*
 * Shows a waiting screen while a recorded karaoke video uploads, then switches to a thank-you
 * state with a button that asks the host activity to show submissions. newInstance packs the song
 * id, video URI string and submission id into arguments, and onCreate turns them into a Song, a
 * Uri and an id and locks portrait orientation. onActivityCreated finds the views and hides the
 * button, onStart starts the upload through sendVideo, and the upload callback calls
 * verifySubmission, switches the views and sets mVideoSent. comScore page views are named from the
 * song's underbar name.
 */
package nl.evvevex.kvk.karaoke.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.comscore.Analytics;

import java.util.HashMap;

import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.api.Api;
import nl.evvevex.kvk.karaoke.api.Callback;
import nl.evvevex.kvk.karaoke.api.Response;
import nl.evvevex.kvk.karaoke.model.Song;

import org.json.JSONObject;

public class ThankYouFragment extends BaseFragment
{
	/**
	 * Argument keys shared by newInstance and onCreate; the two must use the same key for each
	 * value.
	 */
	private static final String ARG_SONGID = "songId";
	private static final String ARG_VIDEO_URI = "videoUri";
	private static final String ARG_SUBMISSION_ID = "submissionId";
	
	/** The Song we will use */
	private Song mSong;
	/** The Video Uri that we'll send along */
	private Uri mVideoUri;
	private String mSubmissionId;
	
	private TextView mFirstLine;
	private TextView mSecondLine;
	private Button mSubmissionButton;
	private Karaoke mKaraoke;
	protected boolean mVideoSent;
	/**
	 * Set when sendVideo begins and cleared nowhere in this class, so onStart starts at most one
	 * upload per fragment instance.
	 */
	private boolean mVideoSending;
	private ProgressBar mProgressBar;
	

	/**
	 * The host activity, cast in onAttach; the submissions button forwards its click here.
	 */
	private OnShowSubmissionsListener mListener;

	public interface OnShowSubmissionsListener
	{
		public void OnShowSubmissions();
	};

	/**
	 * All three values travel as strings; onCreate looks up the song by id and parses the video
	 * string with Uri.parse.
	 */
	public static ThankYouFragment newInstance(String songId,
			String videoUri,String submissionId)
	{
		ThankYouFragment fragment = new ThankYouFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SONGID, songId);
		args.putString(ARG_VIDEO_URI, videoUri);
		args.putString(ARG_SUBMISSION_ID, submissionId);
		fragment.setArguments(args);
		return fragment;
	}

	public ThankYouFragment()
	{
		Log.d("KVK Karaoke", "hallo thank you");
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host must implement OnShowSubmissionsListener; the rethrown exception names the
			// activity, so a wrong host fails at attach time and not on the first button click.
			mListener = (OnShowSubmissionsListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnShowSubmissionsListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The application context is cast to Karaoke to reach its songFactory.
		mKaraoke = (Karaoke) Karaoke.getContext();
		// Without arguments mSong, mVideoUri and mSubmissionId stay null.
		if (getArguments() != null)
		{
			mSong = mKaraoke.songFactory.getSong(getArguments().getString(ARG_SONGID));
			mVideoUri = Uri.parse(getArguments().getString(ARG_VIDEO_URI));
			mSubmissionId=getArguments().getString(ARG_SUBMISSION_ID);
		}
		mVideoSent = false;
		// Locks this screen to portrait for as long as the activity keeps this request.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_thank_you, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Karaoke.trackEvent("ThankYouFragment","launched");
		// The ids are looked up in the activity's whole view hierarchy, not only in this
		// fragment's view.
		mProgressBar=(ProgressBar)getActivity().findViewById(R.id.progressBar1);
		mFirstLine=(TextView)getActivity().findViewById(R.id.textView1);
		mSecondLine=(TextView)getActivity().findViewById(R.id.textView2);
		mSubmissionButton = (Button) getActivity().findViewById(R.id.button1);
		// Stays hidden until an upload completes or onStart finds mVideoSent already set.
		mSubmissionButton.setVisibility(View.INVISIBLE);
		
		mSubmissionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListener.OnShowSubmissions();
			}
		});
	}

	@Override
	public void onStart()
	{
		
		super.onStart();
		// onStart runs again after the app returns to the foreground; the flags keep a running or
		// finished upload from being sent a second time.
		if (!mVideoSent)
		{
			if (!mVideoSending)
			{
				sendVideo();
			}
		}
		else
		{
			// Same thank-you state that the upload callback sets; it is redrawn here when the
			// fragment starts again after the upload.
			mFirstLine.setText(R.string.bedankt_voor_je_inzending);
			mSecondLine.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mSubmissionButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
        HashMap<String, String> values = new HashMap<String, String>();
        // With an underbar name of "x", the event name is
        // "kinderenvoorkinderen.karaoke.app.x.wordt_verstuurd.pagina".
        values.put("name", "kinderenvoorkinderen.karaoke.app." + mSong.getUnderbarName() +".wordt_verstuurd.pagina");
        Analytics.notifyViewEvent(values);
	}
	

	/**
	 * Uploads the video for mSubmissionId, then in the completion callback asks the server to
	 * verify the submission and updates the screen.
	 */
	private void sendVideo(){
		mVideoSending = true;
		Api.uploadVideo(mSubmissionId, mVideoUri,new Callback()
		{
			
			@Override
			public void onStart()
			{
				
			}

			@Override
			public void onCompleted(Response response)
			{
				// The verify request is sent with empty callbacks, and the views below change
				// without waiting for its result.
				Api.verifySubmission(mSubmissionId, new Callback()
				{

					@Override
					public void onStart()
					{
						
					}

					@Override
					public void onCompleted(Response response)
					{
					}
				});
				JSONObject responseData = response.getResponseData();
				Log.d("KVK Karaoke","Uploaded Video " + responseData);
				mFirstLine.setText(R.string.bedankt_voor_je_inzending);
				mSecondLine.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mSubmissionButton.setVisibility(View.VISIBLE);
				// Set only here; mVideoSending keeps a pending upload from being sent again.
				mVideoSent = true;
				HashMap<String, String> values = new HashMap<String, String>();
                // Uses the same name pattern as onResume, ending in ingezonden.pagina, to mark the
                // completed upload.
                values.put("name", "kinderenvoorkinderen.karaoke.app." + mSong.getUnderbarName() +".ingezonden.pagina");
                Analytics.notifyViewEvent(values);
			}

			
		});
	}
	
}
