/*
 * Collects name, e-mail and age for one recorded song, prefilled from and saved back to the app's
 * shared preferences, and posts them with the thumbnail file through Api.createSubmission.
 * newInstance stores the song id and both Uris as strings, and onCreate turns them back into a
 * Song from the song factory and two Uris. The host activity must implement OnShowTermsListener
 * and OnShowThankYouListener, since both are reached by casting getActivity(). Only a 200 answer
 * that carries an id moves on to the thank-you screen.
 */
package nl.evvevex.kvk.karaoke.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.net.HttpURLConnection;

import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.api.Api;
import nl.evvevex.kvk.karaoke.api.Callback;
import nl.evvevex.kvk.karaoke.api.Response;
import nl.evvevex.kvk.karaoke.model.Song;

/**
 * Asks for name, e-mail and age (remembered for the next time), then creates the submission with
 * the recording's thumbnail and hands over to the thank-you screen, which uploads the clip.
 */
public class SongSubmitFragment extends BaseFragment {
	private static final String ARG_SONGID = "songId", ARG_VIDEO_URI = "videoUri",
			ARG_IMAGE_URI = "imageUri";

	public interface OnShowTermsListener {
		public void OnShowTerms();
	}

	public interface OnShowThankYouListener {
		public void OnThankYou(Song song, Uri videoUri, Uri imageUri, String submissionId);
	}

	private Song mSong;
	private Uri mVideoUri;
	private Uri mImageUri;
	private EditText mName, mEmail, mAge;

	/**
	 * Arguments go in a Bundle rather than fields, so they survive the system recreating the
	 * fragment.
	 */
	public static SongSubmitFragment newInstance(String songId, String videoUri, String imageUri) {
		SongSubmitFragment fragment = new SongSubmitFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SONGID, songId);
		args.putString(ARG_VIDEO_URI, videoUri);
		args.putString(ARG_IMAGE_URI, imageUri);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id must be one the factory knows, since submit reads mSong.songId.
		mSong = ((Karaoke) Karaoke.getContext()).songFactory.getSong(getArguments().getString(ARG_SONGID));
		mVideoUri = Uri.parse(getArguments().getString(ARG_VIDEO_URI));
		mImageUri = Uri.parse(getArguments().getString(ARG_IMAGE_URI));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_song_submit, container, false);
		final SharedPreferences prefs = getActivity().getSharedPreferences("KVK Karaoke", Context.MODE_PRIVATE);
		mName = (EditText) view.findViewById(R.id.nameEditText);
		mEmail = (EditText) view.findViewById(R.id.emailEditText);
		mAge = (EditText) view.findViewById(R.id.ageEditText);
		mName.setText(prefs.getString(Karaoke.ARG_SHARED_USERNAME, ""));
		mEmail.setText(prefs.getString(Karaoke.ARG_SHARED_EMAIL, ""));
		mAge.setText(prefs.getString(Karaoke.ARG_SHARED_AGE, ""));

		view.findViewById(R.id.termsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((OnShowTermsListener) getActivity()).OnShowTerms();
			}
		});
		view.findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = mName.getText().toString().trim();
				String email = mEmail.getText().toString().trim();
				String age = mAge.getText().toString().trim();
				// Values are trimmed first, so a field holding only spaces counts as empty; in
				// that case nothing is saved or sent.
				if (name.length() == 0 || email.length() == 0 || age.length() == 0) {
					Toast.makeText(getActivity(), R.string.vul_alle_velden_in, Toast.LENGTH_LONG).show();
					return;
				}
				// commit writes synchronously, so the values are stored before the request starts,
				// whatever its outcome.
				prefs.edit().putString(Karaoke.ARG_SHARED_USERNAME, name)
						.putString(Karaoke.ARG_SHARED_EMAIL, email)
						.putString(Karaoke.ARG_SHARED_AGE, age).commit();
				submit(v, name, email, age);
			}
		});
		return view;
	}

	private void submit(final View button, String name, String email, String age) {
		// The button stays disabled while the request runs, so a second tap cannot create a second
		// submission; it is enabled again whatever the answer.
		button.setEnabled(false);
		Api.createSubmission(mSong.songId, name, email, age, mImageUri, new Callback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onCompleted(Response response) {
				button.setEnabled(true);
				Activity activity = getActivity();
				// The answer can arrive after the user has left the screen; with no activity there
				// is nothing to show or navigate to.
				if (activity == null) {
					return;
				}
				// getResponseData parses the body on each call and gives null for text that is not
				// a JSON object, such as the exception text of a code-0 response.
				String id = response.getResponseData() == null ? null
						: response.getResponseData().optString("id", null);
				// Only 200 counts: a 201 with an id, or a 200 without one, shows the failure
				// toast.
				if (response.getResponseCode() == HttpURLConnection.HTTP_OK && id != null) {
					((OnShowThankYouListener) activity).OnThankYou(mSong, mVideoUri, mImageUri, id);
				} else {
					Toast.makeText(activity, R.string.inzenden_mislukt, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
