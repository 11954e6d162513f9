/*
 * Shows one Submission: the submitter's name and age, the song title, a creation date formatted in
 * Dutch, a thumbnail and its video. setSubmission must be called before onStart, which reads the
 * submission without a null check. Views are looked up in onActivityCreated and filled in onStart.
 * The play button stays hidden until the video is prepared; pressing it swaps the thumbnail for
 * playback and pins the media controls to an anchor view.
 */
package nl.evvevex.kvk.karaoke.fragments;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.comscore.Analytics;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import nl.melbetra.customviews.CustomTextView;
import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.model.Submission;

public class SubmissionDetailsFragment extends BaseFragment {
    /**
     * Set only through setSubmission and not stored in the arguments, so a re-created fragment
     * starts without one.
     */
    private Submission submission;

    private VideoView mVideoView;
    private ImageView mImageView;
    private ImageView mPlayButton;
    private CustomTextView mName;
    private CustomTextView mDate;
    private CustomTextView mSongTitle;

    /**
     * Empty public constructor, which the framework needs to re-create fragments.
     */
    public SubmissionDetailsFragment() {
    }

    public void setSubmission(Submission submission) {
        this.submission = submission;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stop the screen from rotating
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_submission_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Karaoke.trackEvent("SubmissionDetailsFragment", "launched");
        mImageView = (ImageView) getActivity().findViewById(R.id.thumbnail);
        mPlayButton = (ImageView) getActivity().findViewById(R.id.playButton);
        mSongTitle = (CustomTextView) getActivity().findViewById(R.id.headerTextField);
        mVideoView = (VideoView) getActivity().findViewById(R.id.videoView1);
        mName = (CustomTextView) getActivity().findViewById(R.id.nameTextField);
        mDate = (CustomTextView) getActivity().findViewById(R.id.dateTextField);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The page-view event is sent only when the submission has a song, since its name comes
        // from the song.
        if (submission.song != null) {
            HashMap<String, String> labels = new HashMap<String, String>();
            labels.put("name", "kinderenvoorkinderen.karaoke.app." + submission.song.getUnderbarName() + ".bekijken.pagina");
            Analytics.notifyViewEvent(labels);
        }

        // For example, name N and age 9 give "N, 9 jaar".
        mName.setText(submission.name + ", " + submission.age + " jaar");
        if (submission.song != null) {
            mSongTitle.setText(submission.song.title);
        }
        // Months are abbreviated in the Dutch locale. creationDate must be non-null for format to
        // succeed.
        mDate.setText(new SimpleDateFormat("dd MMM yyyy", new Locale("nl", "NL")).format(submission.creationDate));

        // The thumbnail shows and the play button hides until onPrepared, so playback cannot be
        // requested before the player is ready.
        mImageView.setVisibility(View.VISIBLE);
        mPlayButton.setVisibility(View.GONE);

        final MediaController mediaController = new MediaController(getActivity());
        mediaController.setMediaPlayer(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setVideoURI(Uri.parse(submission.videoUrl));

        // Without a bitmap, the image view keeps whatever image the layout gives it.
        if (submission.imageBitmap != null) {
            mImageView.setImageBitmap(submission.imageBitmap);
        }

        // Wires the play button only once the video is prepared; before that, it stays hidden.
        mVideoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d("KVK Karaoke", "onPrepared");
                mPlayButton.setVisibility(View.VISIBLE);
                mPlayButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mImageView.setVisibility(View.GONE);
                        mPlayButton.setVisibility(View.GONE);

                        mVideoView.start();
                        // The anchor is set only at play time, placing the controls on a dedicated
                        // view in the layout.
                        mediaController.setAnchorView(getActivity().findViewById(R.id.anchorViewMediaControls));
                        // show the media controller until it is hidden
                        mediaController.show(0);
                    }
                });
            }
        });
    }
}
