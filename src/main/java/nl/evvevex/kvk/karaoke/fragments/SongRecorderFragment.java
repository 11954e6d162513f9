/*
 * Runs a karaoke recording screen: an instrumental track plays through a MediaPlayer while the
 * front camera previews into a TextureView and feeds a MediaRecorder, and downloaded lyrics scroll
 * in step with playback. The camera and recorder are prepared off the main thread by
 * MediaPrepareTask, while loadSong prepares the track asynchronously. The record button starts
 * playback and, if a recorder exists, recording. A 100 ms Handler timer polls the player position,
 * and updateUI refreshes the scrub bar, lyrics, time labels and the minimum-recording-time gate.
 * onPause releases the recorder, camera and player, and onResume rebuilds them for a fresh take.
 */
package nl.evvevex.kvk.karaoke.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.comscore.Analytics;
import com.example.android.common.media.CameraHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import nl.melbetra.customviews.LyricsStreamerView;
import nl.melbetra.utils.DpPixelConverter;
import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.model.Song;

/**
 * The hosting activity must implement OnReviewVideoListener. Create the fragment through
 * newInstance so that onCreate finds the song id in its arguments.
 */
public class SongRecorderFragment extends BaseFragment {
    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_SONGID = "songId";

    private static final String TAG = "KVK Karaoke";
    // View definitions
    private Camera mCamera;
    /**
     * Its SurfaceTexture is the preview target that prepareVideoRecorder hands to the camera.
     */
    private TextureView mPreview;
    /**
     * Null until prepareVideoRecorder builds it and again after releaseMediaRecorder, so the click
     * handler and stopRecording check it before use.
     */
    private MediaRecorder mMediaRecorder;
    private ImageButton mRecordButton;
    /**
     * Becomes true only after mMediaRecorder.start succeeds. updateUI uses it to decide whether
     * lyrics progress advances.
     */
    private boolean isRecording = false;

    private Song mSong;
    /**
     * Output file chosen in prepareVideoRecorder. It is passed as a Uri to the listener and to the
     * media scanner.
     */
    private String mVideoPath;
    private OnReviewVideoListener mListener;
    private Karaoke mKaraoke;

    /**
     * Set to true by MediaPrepareTask once the camera and recorder are prepared.
     */
    public boolean vcrReady;
    // Seekbar (audio scrub) vars
    private SeekBar mScrubBar;
    /**
     * Mirrors the STREAM_MUSIC volume, in the range 0 to that stream's maximum.
     */
    private SeekBar mVolumeBar;
    private AudioManager audioManager;
    private TextView timePlayedLabel;
    private TextView timeRemainingLabel;
    private TextView recordingTimeLabel;
    // AudioTimer
    private Handler audioTimerHandler;
    private Runnable audioTimerRunnable;
    /**
     * Set when the user taps record. If it is already true when onPrepared fires, the track starts
     * there, which covers a tap made before preparation finished.
     */
    protected boolean isPlaying;
    /**
     * Written on the download thread in getLyrics and read on the main thread in onPostExecute. It
     * stays null if the download fails.
     */
    protected String lyricsData;
    /**
     * Track duration in milliseconds, taken from onPrepared. It is zero until then.
     */
    protected int totalTime;
    /**
     * Whole seconds, parsed from the configuration. updateUI compares it with the playback
     * position truncated to seconds.
     */
    private int mMinimumRecordingTime;
    /**
     * Decides whether tapping stop hands the take off or shows the cancel dialog. It also ensures
     * the slide-up animation runs once per crossing of the minimum.
     */
    private boolean minRecordingTimeReached;
    /**
     * Format string filled with an integer minute count and a two-digit seconds string.
     */
    private String notEnoughString;
    private LyricsStreamerView lyricsStreamerView;
    private LinearLayout timeToRecordView;
    private View recordingTimeIndicator;

    private MediaPlayer mMediaPlayer;
    /**
     * False from loadSong until onPrepared. The click handler only calls start when it is true.
     */
    private boolean isPrepared;
    /**
     * Read and written under the fragment's monitor in onPause and prepareVideoRecorder. A prepare
     * task that runs after onPause therefore opens no camera.
     */
    private boolean isPaused;

    /**
     * Keeps the song id in the arguments bundle so it survives fragment recreation.
     */
    public static SongRecorderFragment newInstance(String songId) {
        SongRecorderFragment fragment = new SongRecorderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SONGID, songId);
        fragment.setArguments(args);
        return fragment;
    }

    public SongRecorderFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host without the interface, and the failure is rethrown with a
            // clearer message.
            mListener = (OnReviewVideoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnReviewVideoListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the application context to Karaoke to reach its configuration and songFactory.
        mKaraoke = (Karaoke) Karaoke.getContext();

        // get minimum recording time from the configuration
        mMinimumRecordingTime = Integer.parseInt(mKaraoke.configuration.getProperty("minimumRecordingTime"));

        // Retrieve song object from songFactory
        if (getArguments() != null) {
            // Looks up the song whose id was passed to newInstance.
            mSong = mKaraoke.songFactory.getSong(getArguments().getString(ARG_SONGID));
        }

        // Makes the hardware volume keys adjust the music stream, the same stream the volume bar
        // controls.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC );

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_song_recorder, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Karaoke.trackEvent("songRecorderFragment", "launched");

        // Force landscape and keep the screen on
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getView().setKeepScreenOn(true);

        // Prepare lyrics view & init
        lyricsStreamerView = (LyricsStreamerView) getActivity().findViewById(R.id.lyricsStreamerView);
        // Sizing of the lyrics view waits for layout, because the fragment reports zero width
        // before it has been measured.
        final ViewTreeObserver observer = getView().getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int fragmentwidth = getView().getWidth();
                int fragmentheight = getView().getHeight();

                // A pass that still reports zero width leaves the listener registered. The first
                // sized pass configures the view and then removes the listener, so this block runs
                // once.
                if(fragmentwidth > 0) {
                    WindowManager wm = (WindowManager) mKaraoke.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Passes the fragment's height together with the full display height.
                    lyricsStreamerView.setLandscapeSize(fragmentheight, size.y);
                    lyricsStreamerView.bringToFront();

                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        timeToRecordView = (LinearLayout) getActivity().findViewById(R.id.TimeToRecordView);

        mPreview = (TextureView) getActivity().findViewById(R.id.surface_view);
        // With isInRecorder set, updateUI drives renderProgress on every tick.
        lyricsStreamerView.isInRecorder = true;
        lyricsStreamerView.shouldStyleForRecording = true;
        notEnoughString = getActivity().getString(R.string.recording_not_enough);
        mRecordButton = (ImageButton) getActivity().findViewById(R.id.imageButton1);
        mRecordButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap stops the take while recording and starts one otherwise.
                        if (isRecording) {
                            // Before the minimum time is reached, the tap only asks for
                            // confirmation through the dialog.
                            if (minRecordingTimeReached) {
                                stopRecording();
                                // Stops everything, then gives the host the song and the recorded
                                // file for review.
                                mListener.OnReviewVideo(mSong, Uri.parse(mVideoPath));
                            } else {
                                showCancelRecording();
                            }
                        } else {
                            isPlaying = true;
                            // Music starts even when no recorder was prepared; isRecording then
                            // stays false, so updateUI keeps the lyrics progress at zero. A track
                            // still preparing starts in onPrepared.
                            if (isPrepared) {
                                mMediaPlayer.start();
                            }
                            // setAudioTimer ignores the call if onPrepared already started a
                            // timer.
                            setAudioTimer();
                            mRecordButton.setImageResource(R.drawable.button_stop_recording_small);
                            if (mMediaRecorder != null) {
                                // The recorder starts right after the track so that the video
                                // lines up with the music.
                                mMediaRecorder.start();
                                isRecording = true;
                                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinoutrepeat);
                                // The indicator pulses while recording; stopRecording clears the
                                // animation.
                                recordingTimeIndicator.startAnimation(animation);
                            }
                        }
                    }
                }
        );

        // Camera setup runs asynchronously; mVideoPath is only set once it completes, so tapping
        // record before then parses a null path. A view made again after onPause opens the
        // camera too.
        isPaused = false;
        new MediaPrepareTask().execute(null, null, null);

        // Prepare scrub bar (sets track position)
        mScrubBar = (SeekBar) getActivity().findViewById(R.id.scrubBar);

        // Hidden and disabled, so the bar only reflects position. Its touch callbacks just toggle
        // the lyrics view's scrubbing flag.
        mScrubBar.setVisibility(View.INVISIBLE);
        mScrubBar.setEnabled(false);
        mScrubBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                lyricsStreamerView.isScrubbing = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lyricsStreamerView.isScrubbing = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        mVolumeBar = (SeekBar) getActivity().findViewById(R.id.volumeBar);
        audioManager = (AudioManager) mKaraoke.getSystemService(Context.AUDIO_SERVICE);
        // Starts the volume bar at the stream's current level within its real range.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mVolumeBar.setMax(maxVolume);
        mVolumeBar.setProgress(curVolume);

        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flag 0 changes the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        timePlayedLabel = (TextView) getActivity().findViewById(R.id.timePlayedLabel);
        timeRemainingLabel = (TextView) getActivity().findViewById(R.id.timeRemainingLabel);
        minRecordingTimeReached = false;
        recordingTimeLabel = (TextView) getActivity().findViewById(R.id.recordingTimeLabel);
        recordingTimeIndicator = getActivity().findViewById(R.id.recordingIndicator);

        // The lyrics download and the track preparation run in parallel. Either may finish first.
        getLyrics(mSong.getLyricsFile());
        loadSong(mSong.getAudioFileInstrumental());
    }

    /**
     * Downloads the lyrics over HTTP on a background thread, reading line by line and appending
     * '\n' after each line, so the text always ends with a newline. On any exception it only logs,
     * and lyricsData keeps its previous value. onPostExecute then passes whatever lyricsData holds
     * to the view on the main thread.
     */
    private void getLyrics(final String strUrl) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                URL url;
                try {
                    url = new URL(strUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url
                            .openConnection();
                    urlConnection.connect();
                    InputStream iStream = urlConnection.getInputStream();
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(iStream));
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                    lyricsData = sb.toString();
                    br.close();
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                lyricsStreamerView.renderLyrics(lyricsData);
            }
        }.execute();
    }

    /**
     * Releases recorder before camera because the recorder holds the unlocked camera; the player
     * is released too, and onResume prepares all three again. The lock waits for a
     * MediaPrepareTask that is opening the camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        synchronized (this) {
            isPaused = true;
            // if we are using MediaRecorder, release it first
            releaseMediaRecorder();
            releaseCamera();
        }
        // Stops polling before the player goes away. The null mMediaPlayer left behind is what
        // onResume checks to rebuild the take.
        invalidateAudioTimer();
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * The camera is locked again after the recorder is released. prepareVideoRecorder unlocked it
     * for the recorder, and locking returns it to this process. A recorder only exists after the
     * camera was opened, so mCamera is set whenever this branch runs.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    /**
     * Drops the reference so prepareVideoRecorder's null check lets a later task open a new
     * camera.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Runs on MediaPrepareTask's background thread and shares the fragment's monitor with onPause.
     * It follows the MediaRecorder camera sequence: preview, unlock, attach, sources, profile,
     * output file, prepare. It returns true when a recorder is prepared, or when the camera is
     * already held and the fragment is not paused.
     */
    private synchronized boolean prepareVideoRecorder() {
        // Opens nothing once onPause has run, and keeps a camera that an earlier task opened.
        if (isPaused || mCamera != null) {
            // Paused returns false. A camera that is already open and not paused returns true
            // without building a new recorder.
            return !isPaused;
        }
        boolean success = true;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        Log.d(TAG, "Screen " + screenWidth + "x" + screenHeight);

        // Front-facing camera. Its preview size is chosen from the screen dimensions below.
        mCamera = CameraHelper.getDefaultFrontFacingCameraInstance();
        Camera.Parameters parameters = mCamera.getParameters();

        List<Camera.Size> supportedPreviewSizes;
        supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size optimalSize = CameraHelper.getOptimalPreviewSize(supportedPreviewSizes,
                screenWidth, screenHeight);

        // Use the same size for recording profile.
        Log.d(TAG, "mPreview (w*h):" + mPreview.getWidth() + "*" + mPreview.getHeight());
        Log.d(TAG, "OptimalSize (w*h):" + optimalSize.width + "*" + optimalSize.height);
        // Each successful get overwrites profile, so the last quality fetched without an exception
        // wins. For example, if CIF throws, the QVGA profile is kept.
        CamcorderProfile profile = CamcorderProfile.get(CameraHelper.getDefaultFrontFacingCameraId(), CamcorderProfile.QUALITY_LOW);
        try {
            profile = CamcorderProfile.get(CameraHelper.getDefaultFrontFacingCameraId(), CamcorderProfile.QUALITY_QCIF);
            profile = CamcorderProfile.get(CameraHelper.getDefaultFrontFacingCameraId(), CamcorderProfile.QUALITY_QVGA);
            profile = CamcorderProfile.get(CameraHelper.getDefaultFrontFacingCameraId(), CamcorderProfile.QUALITY_CIF);
        } catch (Exception e) {}
        // The frame size is overridden with the preview size so the recorded video matches what
        // the preview shows.
        profile.videoFrameWidth = optimalSize.width;
        profile.videoFrameHeight = optimalSize.height;

        // likewise for the camera object itself.
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);
        parameters.setRecordingHint(true);
        mCamera.setParameters(parameters);
        try {
            // An IOException returns false here, before any recorder is created.
            mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
            return false;
        }


        // Step 1: Unlock and set camera to MediaRecorder
        mMediaRecorder = new MediaRecorder();
        // The camera must be unlocked before setCamera so the recorder can take it over.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        mMediaRecorder.setProfile(profile);

        // Step 4: Set output file
        mVideoPath = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO).toString();
        // The path is stored before prepare, so mVideoPath is set even if prepare fails.
        mMediaRecorder.setOutputFile(mVideoPath);

        // Step 5: Prepare configured MediaRecorder
        try {
            // If prepare fails, the recorder is released, which also locks the camera again, and
            // the method reports failure.
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: "
                    + e.getMessage());
            releaseMediaRecorder();
            success = false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            success = false;
        }
        return success;

    }

    /**
     * Creates a single repeating runnable on a Handler bound to the calling thread; both callers
     * run on the main thread. Calls made while a runnable exists are ignored.
     */
    private void setAudioTimer() {
        if (audioTimerRunnable == null) {
            audioTimerRunnable = new Runnable() {
                public void run() {
                    handleTime();
                    // Reposts itself every 100 ms until invalidateAudioTimer removes it.
                    audioTimerHandler.postDelayed(this, 100);
                }
            };
            audioTimerHandler = new Handler();
            audioTimerHandler.postDelayed(audioTimerRunnable, 100);
        }
    }

    /**
     * Clears both fields so the next setAudioTimer builds a fresh timer.
     */
    private void invalidateAudioTimer() {
        if (audioTimerRunnable != null) {
            audioTimerHandler.removeCallbacks(audioTimerRunnable);
            audioTimerHandler = null;
            audioTimerRunnable = null;
        }
    }

    /**
     * Stops the timer, resets any previous player and prepares a new one asynchronously. Errors
     * from setDataSource or prepareAsync are only printed, and isPrepared then stays false, so the
     * click handler never starts that player.
     */
    private void loadSong(String audioFile) {
        invalidateAudioTimer();
        isPrepared = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;
                // Duration in milliseconds, used as the scrub bar maximum and as the base for the
                // remaining-time label.
                totalTime = mp.getDuration();
                mScrubBar.setMax(totalTime);
                if (isPlaying) {
                    mMediaPlayer.start();
                }
                // The timer runs even when nothing plays, so the labels show 0:00 and the full
                // remaining time.
                setAudioTimer();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end of the track finishes the take whatever the minimum time. It
                // rewinds, resets the lyrics, stops recording and hands the file to the host.
                isPlaying = false;
                mMediaPlayer.seekTo(0);
                updateUI(0, true);
                stopRecording();
                mListener.OnReviewVideo(mSong, Uri.parse(mVideoPath));
            }
        });

        try {
            mMediaPlayer.setDataSource(audioFile);
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception while reading the position, including one from a null player, shows position 0
     * instead.
     */
    private void handleTime() {
        try {
            updateUI(mMediaPlayer.getCurrentPosition(), false);
        } catch (Exception e) {
            updateUI(0, false);
        }
    }

    /**
     * currentTime is in milliseconds. Worked example: 75500 with totalTime 180000 gives 75
     * seconds, "1:15" played and "-1:45" remaining. With a 90-second minimum, 15 seconds are left,
     * so the label gets the arguments (0, "15"). When reset is true the streamer is reset rather
     * than advanced.
     */
    private void updateUI(int currentTime, boolean reset) {
        float currentTimeNumber = currentTime / 1000f;

        mScrubBar.setProgress(currentTime);
        if (lyricsStreamerView.isInRecorder) {
            // Lyrics progress moves only during a recording. Otherwise it is held at zero against
            // the full duration.
            if (isRecording) {
                lyricsStreamerView.renderProgress(currentTime, totalTime);
            } else {
                lyricsStreamerView.renderProgress(0, totalTime);
            }
        }
        if (reset) {
            lyricsStreamerView.resetStreamer();
        } else {
            lyricsStreamerView.updateStreamer(currentTimeNumber);
        }

        int currentSeconds = currentTime / 1000;
        // Both values are truncated before subtracting; for example, a totalTime of 180999 counts
        // as 180 seconds.
        int remainingTime = totalTime / 1000 - currentSeconds;

        timePlayedLabel.setText(String.format("%d:%02d", currentSeconds / 60, currentSeconds % 60));
        timeRemainingLabel.setText(String.format("-%d:%02d", remainingTime / 60, remainingTime % 60));

        // Dropping below the minimum again, as after a rewind, clears the flag. The next crossing
        // therefore shows the text and slides the view once more.
        if (currentSeconds < mMinimumRecordingTime) {
            int minRecordingTimeLeft = mMinimumRecordingTime - currentSeconds;
            if (notEnoughString != null) {
                recordingTimeLabel.setText(String.format(notEnoughString, minRecordingTimeLeft / 60, String.format("%02d", minRecordingTimeLeft % 60)));
            }
            minRecordingTimeReached = false;

        } else {
            if (!minRecordingTimeReached) {
                recordingTimeLabel.setText(R.string.recording_enough);
                minRecordingTimeReached = true;

                // A 250 ms slide up by 40 dp, run only on the transition into the enough state.
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -DpPixelConverter.convertDpToPixel(40));
                anim.setDuration(250);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeToRecordView.getLayoutParams();

                        // The margin is moved by the same 40 dp the animation translated, so
                        // the view stays where the animation left it instead of snapping back.
                        params.topMargin -= (int) DpPixelConverter.convertDpToPixel(40);

                        timeToRecordView.setLayoutParams(params);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                timeToRecordView.startAnimation(anim);
            }
        }

        // Resyncs the bar on every tick so volume-key changes appear in it.
        updateVolumeUI();
    }

    @Override
    public void updateVolumeUI() {
        try {
            int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mVolumeBar.setProgress(curVolume);
        } catch (Exception e) {
        }
    }

    /**
     * Pauses the track, stops the timer, finishes and scans the file if a recorder was recording,
     * then releases the recorder and camera and restores the button. The camera is gone
     * afterwards, so a new MediaPrepareTask must run before another take.
     */
    private void stopRecording() {
        isPlaying = false;
        // Requires a non-null player.
        mMediaPlayer.pause();
        invalidateAudioTimer();
        isRecording = false;
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();  // stop the recording
            // Asks the media scanner to index the output file, now written, so it appears in
            // galleries.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(new File(mVideoPath)));
            getActivity().sendBroadcast(mediaScanIntent);
        }
        releaseMediaRecorder();
        mCamera.lock();
        releaseCamera();
        mRecordButton.setImageResource(R.drawable.button_start_recording_small);
        recordingTimeIndicator.clearAnimation();
    }

    /**
     * The positive button does nothing, so the dialog closes and the recording continues. The
     * negative button discards the take without calling the listener, prepares a new camera and
     * recorder in the background, resets the UI and rewinds the track.
     */
    private void showCancelRecording() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(R.string.je_hebt_nog_niet_genoeg_opgenomen);
        alert.setTitle(R.string.weet_je_het_zeker);
        alert.setPositiveButton(R.string.doorgaan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.setNegativeButton(R.string.stoppen, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                stopRecording();
                // Needed because stopRecording released the camera and recorder.
                new MediaPrepareTask().execute(null, null, null);
                updateUI(0, true);
                // Rewinds so the next tap starts the track from the beginning.
                mMediaPlayer.seekTo(0);
            }
        });

        alert.show();
    }

    /**
     * Moves camera and recorder setup off the main thread. It takes the same monitor as onPause
     * through prepareVideoRecorder.
     */
    class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean ready;
            // initialize video camera
            if (prepareVideoRecorder()) {
                vcrReady = true;
                ready = true;
            } else {
                // Releases any recorder left behind after a failed prepare; this does nothing if
                // one is no longer held.
                releaseMediaRecorder();
                ready = false;
            }
            return ready;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "onPostExecute:" + result);
            // The button appears whatever the result. After a failure a tap plays the track
            // without recording.
            mRecordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Contract for the hosting activity: receive the finished take and control the tab bar.
     */
    public interface OnReviewVideoListener {
        /**
         * Receives the song and the Uri of the recorded video file.
         */
        public void OnReviewVideo(Song song, Uri uri);
        /**
         * Called with false in onStart and true in onDestroyView, so the tab bar is hidden while
         * this screen is shown.
         */
        public void toggleTabBar(boolean toggleOn);
    }

    @Override
    public void onStart() {
        super.onStart();
        mListener.toggleTabBar(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before any prepare task runs here, so prepareVideoRecorder is allowed to open
        // the camera.
        isPaused = false;
        // After onPause the take starts over, with the player, camera and recorder prepared again.
        if (mMediaPlayer == null) {
            isPlaying = false;
            isRecording = false;
            mRecordButton.setImageResource(R.drawable.button_start_recording_small);
            recordingTimeIndicator.clearAnimation();
            new MediaPrepareTask().execute(null, null, null);
            // Rebuilds the player; onPrepared then starts the timer again.
            loadSong(mSong.getAudioFileInstrumental());
            // Resets the labels, scrub bar and lyrics to position zero.
            updateUI(0, true);
        }
        // Track this screen using COMSCORE
        HashMap<String, String> labels = new HashMap<String, String>();
        // Builds the analytics view name from the song's underbar name.
        labels.put("name", "kinderenvoorkinderen.karaoke.app." +
                mSong.getUnderbarName() + ".opnemen.pagina");
        Analytics.notifyViewEvent(labels);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Shows the tab bar again once this screen's view is gone.
        mListener.toggleTabBar(true);
    }

}
