/*
 * Shows a just-recorded karaoke video for review, with a still frame over the player until
 * playback starts. It also gates the submit button behind a parental addition puzzle. onCreate
 * reads the song id and video URI from the arguments. onActivityCreated then wires the views,
 * writes the thumbnail JPEG (which sets mImageUri) and draws a new puzzle. onStart shows that
 * thumbnail and loads the video, so createThumbNail must have run first. Submit and record-again
 * are forwarded to the hosting activity through OnSubmitVideoListener, with the song, video URI
 * and thumbnail URI.
 */
package nl.evvevex.kvk.karaoke.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;

import com.comscore.Analytics;
import com.example.android.common.media.CameraHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import nl.melbetra.customviews.VideoViewWithPlayPauseEvents;
import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.model.Song;

public class SongReviewFragment extends BaseFragment {
    /**
     * Bundle keys written by the newInstance factories and read back in onCreate.
     */
    private static final String ARG_SONGID = "songId";
    private static final String ARG_VIDEO_URI = "videoUri";
    private static final String ARG_IMAGE_URI = "imageUri";

    private Uri mVideoUri;
    /**
     * Set by createThumbNail to the path of the saved JPEG; shown in onStart and passed along on
     * submit.
     */
    private Uri mImageUri;
    private Song mSong;

    private OnSubmitVideoListener mListener;
    private VideoViewWithPlayPauseEvents mVideoView;
    private ImageView mImageView;
    private ImageButton mAgainButton;
    private ImageButton mReviewButton;

    private ScrollView mScrollView;
    private TextView mParentalPuzzle;
    private EditText mParentalAnswer;
    /**
     * Sum of puzzleInt1 and puzzleInt2; the typed answer must parse to exactly this value.
     */
    private int puzzleAnswer;
    private int puzzleInt1;
    private int puzzleInt2;
    private int puzzleInt3;

    private MediaController mediaController;
    private Karaoke mKaraoke;

    /**
     * Puts the values in the arguments Bundle rather than in fields, so the framework can restore
     * them when it re-creates the fragment.
     */
    public static SongReviewFragment newInstance(String songId, String videoUri, String imageUri) {
        SongReviewFragment fragment = new SongReviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SONGID, songId);
        args.putString(ARG_VIDEO_URI, videoUri);
        args.putString(ARG_IMAGE_URI, imageUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the three-argument factory, but no image URI is put in the arguments.
     */
    public static SongReviewFragment newInstance(String  songId, String videoUri) {
        SongReviewFragment fragment = new SongReviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SONGID, songId);
        args.putString(ARG_VIDEO_URI, videoUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSubmitVideoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSubmitVideoListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is cast to Karaoke to reach its songFactory.
        mKaraoke = (Karaoke) Karaoke.getContext();

        // Without arguments, mSong and mVideoUri stay null, yet onActivityCreated and
        // createThumbNail need both to be set.
        if (getArguments() != null) {
            mSong = mKaraoke.songFactory.getSong(getArguments().getString(ARG_SONGID));
            mVideoUri = Uri.parse(getArguments().getString(ARG_VIDEO_URI));
        }
        // Stop the screen from rotating
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_review, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Karaoke.trackEvent("SongReviewFragment", "launched");
        Log.d("KVK Karaoke", "Woohoo, review song " + mSong.title + " \n and video " + mVideoUri.toString()+ " \n");

        // Views are found through the activity, so the fragment's layout must already be in the
        // activity's hierarchy at this point.
        mImageView = (ImageView) getActivity().findViewById(R.id.imageView1);
        mVideoView = (VideoViewWithPlayPauseEvents) getActivity().findViewById(R.id.videoView1);

        // Hides the thumbnail overlay as soon as playback begins; pausing leaves the video frame
        // visible.
        mVideoView.setPlayPauseListener(new VideoViewWithPlayPauseEvents.PlayPauseListener() {
            @Override
            public void onPlay() {
               mImageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPause() {}
        });
        // create a thumbnail to show before video starts playing again
        createThumbNail();

        // Needs to run before onStart, which displays mImageUri, and before submit, which sends
        // it.
        mReviewButton = (ImageButton) getActivity().findViewById(R.id.imageButton2);
        // enabled only after user has passed the parental gate
        mReviewButton.setEnabled(false);
        // The half alpha marks the button as disabled; it goes back to 1.0 once the puzzle is
        // solved.
        mReviewButton.setAlpha(0.5f);
        mReviewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Handle the submit video action
                mListener.OnSubmitVideo(mSong, mVideoUri, mImageUri);
            }
        });

        mAgainButton = (ImageButton) getActivity().findViewById(R.id.imageButton1);
        mAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Handle pressing the record again button
                mListener.OnRecordAgain();
            }
        });

        mScrollView = (ScrollView) getActivity().findViewById(R.id.myScrollView);
        // Keeps the scrollbar visible instead of letting it fade out.
        mScrollView.setScrollbarFadingEnabled(false);

        mParentalPuzzle= (TextView) getActivity().findViewById(R.id.parental_puzzle);
        mParentalAnswer= (EditText) getActivity().findViewById(R.id.parental_answer);
        // Asks for a phone-style keypad for the numeric answer.
        mParentalAnswer.setRawInputType(InputType.TYPE_CLASS_PHONE);

        mParentalAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The length check skips parsing empty text. Non-numeric text throws
                    // NumberFormatException, which is caught below and leaves the button
                    // unchanged.
                    if(mParentalAnswer.getText().length() > 0 &&
                            Integer.parseInt(mParentalAnswer.getText().toString()) == puzzleAnswer) {
                        mParentalAnswer.setBackgroundColor(getResources().getColor(R.color.green_parentalgatecorrect));
                        InputMethodManager imm = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mParentalAnswer.getWindowToken(), 0);
                        mParentalAnswer.clearFocus();
                        mReviewButton.setEnabled(true);
                        mReviewButton.setAlpha(1.0f);
                    }
                } catch (NumberFormatException e) {
                    // Swallow exception
                }
            }
        });

        // Each operand is 10 + nextInt(30), so it lies in 10..39 and the answer in 20..78. A new
        // puzzle is drawn each time onActivityCreated runs.
        Random r = new Random();
        puzzleInt1 = 10 + r.nextInt(30);
        puzzleInt2 = 10 + r.nextInt(30);
        puzzleAnswer = puzzleInt1+puzzleInt2;

        mParentalPuzzle.setText(puzzleInt1 + " + " + puzzleInt2 + " = ?");
    }

    @Override
    public void onStart() {
        // Runs on every start, so coming back to this screen shows the still again over the video
        // until it plays.
        super.onStart();

        // In the case we navigate back to this recording, show the thumbnail image
        mImageView.setImageURI(mImageUri);
        mImageView.setVisibility(View.VISIBLE);

        // play/pause button, rewind button
        mediaController = new MediaController(getActivity());
        mediaController.setMediaPlayer(mVideoView);
        mVideoView.setMediaController(mediaController);

        mVideoView.setVideoURI(mVideoUri);
        // Once the video is ready, the controls are shown for 1000 ms.
        mVideoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // briefly show the media controls
                mediaController.show(1000);}
        });
    }

    /**
     * Reads a MINI_KIND frame from the video, shows it, and writes it as a JPEG at quality 85 to a
     * new file from CameraHelper. It then asks the media scanner to index that file.
     */
    private void createThumbNail() {
        Bitmap bm;
        // The result is null if no frame can be read; the file then stays empty.
        bm = ThumbnailUtils.createVideoThumbnail(mVideoUri.toString(),  MediaStore.Images.Thumbnails.MINI_KIND);
        mImageView.setImageBitmap(bm);

        // generate Screenshot
        File screenshot = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_IMAGE);
        String screenshotPath = screenshot.toString();
        // A plain path parsed this way gives a URI without a scheme. It is set before the write,
        // so it stays set even if writing fails below.
        mImageUri = Uri.parse(screenshotPath);

        try {
            // An I/O failure here is only printed; no broadcast is sent in that case.
            FileOutputStream fos = new FileOutputStream(screenshotPath);
            if (bm != null) {
                bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            }
            fos.flush();
            fos.close();

            Log.d("KVK Karaoke", "Saved image to " + screenshotPath);

            // Tell the media scanner about the new file so that it is immediately available to the user.
            Intent newPhotoIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            newPhotoIntent.setData(Uri.fromFile(screenshot));
            // Needs an attached activity to send the broadcast.
            getActivity().sendBroadcast(newPhotoIntent);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HashMap<String, String> labels = new HashMap<>();
        labels.put("name", "kinderenvoorkinderen.karaoke.app." + mSong.getUnderbarName() + ".bekijken.pagina");
        Analytics.notifyViewEvent(labels);
    }

    /**
     * Callbacks the hosting activity must implement: submit with the song, video and thumbnail
     * URIs, or go back to record again.
     */
    public interface OnSubmitVideoListener {
        public void OnSubmitVideo(Song song, Uri videoUri, Uri imageUri);
        public void OnRecordAgain();
    }
}
