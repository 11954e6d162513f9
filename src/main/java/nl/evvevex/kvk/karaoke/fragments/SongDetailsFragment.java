/*
 * Plays one song's audio in a MediaPlayer next to its downloaded lyrics, with play/pause,
 * scrubbing, volume and a vocals/instrumental switch. onCreate looks up the song from the songId
 * argument, and onActivityCreated wires the views, then starts the lyrics download and the audio
 * preparation side by side. While playing, a 100 ms Handler loop calls handleTime, which passes
 * the player position to updateUI to move the scrub bar, time labels, lyrics view and volume bar.
 * Switching tracks rebuilds the player in loadSong and carries the position over through
 * previousCurrentTime. onStop releases the player, onResume loads the chosen track again, and
 * recording is handed to the host activity through OnRecordNowListener.
 */
package nl.evvevex.kvk.karaoke.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.comscore.Analytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import nl.melbetra.customviews.CustomTextView;
import nl.melbetra.customviews.LyricsStreamerView;
import nl.melbetra.utils.DpPixelConverter;
import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.model.Song;

public class SongDetailsFragment extends BaseFragment {

    private Karaoke mKaraoke;
    /**
     * The host activity, bound in onAttach; a tap on the record button passes mSong to it.
     */
    private OnRecordNowListener mListener;

    /**
     * Looked up in onCreate from the songId argument through songFactory.
     */
    private Song mSong;

    private Button mRecordButton;
    private Button mVocalToggleButton;
    private ImageButton mPlayButton;
    private CustomTextView mTitle;

    private ImageView mVocalToggleButtonSlider;
    private ImageView mVocalToggleIconVocals;
    private ImageView mVocalToggleIconNoVocals;



    private LyricsStreamerView lyricsStreamerView;

    private SeekBar mScrubBar;
    private SeekBar mVolumeBar;
    private TextView timePlayedLabel;
    private TextView timeRemainingLabel;

    /**
     * A new player is created on each loadSong; it is null between onStop and the reload in
     * onResume.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Written on the AsyncTask background thread and read in onPostExecute; if the download
     * throws, it keeps its earlier value, which is null on the first load.
     */
    private String lyricsData;

    /**
     * Track duration in milliseconds, set in onPrepared; it is also the scrub bar maximum, so seek
     * progress is in milliseconds.
     */
    private int totalTime;

    private static final String ARG_SONGID = "songId";

    /**
     * False from the start of loadSong until onPrepared, and play taps are ignored for that whole
     * time.
     */
    private Boolean isPrepared;
    /**
     * Playback the user asked for; onPrepared starts the new player when this is true, so
     * switching tracks mid-song keeps playing.
     */
    private Boolean isPlaying;
    /**
     * Which track is selected: true means the audio file with vocals, false the instrumental one.
     */
    private Boolean withVocals;
    private AudioManager audioManager;

    /**
     * Position in milliseconds saved by loadSong from the old player; onPrepared seeks the new
     * player there once and then sets it back to 0.
     */
    private int previousCurrentTime;

    /**
     * Non-null only while the timer loop is active; setAudioTimer checks it so only one loop ever
     * runs.
     */
    private Runnable audioTimerRunnable;
    private Handler audioTimerHandler;

    /**
     * X position of the last ACTION_DOWN on the vocal toggle, compared with the release position
     * to tell a tap from a swipe.
     */
    private float mToggleTouchStartX;




    /**
     * The id goes into the arguments Bundle, which Android keeps when it recreates the fragment,
     * so onCreate can always read it back.
     */
    public static SongDetailsFragment newInstance(String songId) {
        SongDetailsFragment fragment = new SongDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SONGID, songId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is checked at attach time, so a host without the interface fails at once and
        // not on the first record tap.
        try {
            mListener = (OnRecordNowListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement OnRecordNowListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKaraoke = (Karaoke) Karaoke.getContext();

        if (getArguments() != null) {
            mSong = mKaraoke.songFactory.getSong(getArguments().getString(ARG_SONGID));
        }

        // The hardware volume keys change the music stream while this activity is shown, which
        // matches the volume bar.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Karaoke.trackEvent( "SongDetailsFragment", "launched" );

        getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        getView().setKeepScreenOn(true);

        // Starts paused with vocals selected, which matches the no-vocals icon being hidden below.
        isPlaying = false; withVocals = true;
        previousCurrentTime = 0;

        mTitle = (CustomTextView) getActivity().findViewById(R.id.customTextField1);
        mTitle.setText(mSong.title);

        // Vocal toggle button: a tap selects the half that was touched, a swipe selects by direction
        mVocalToggleButton = (Button) getActivity().findViewById(R.id.button1);
        mVocalToggleButton.setOnTouchListener(new View.OnTouchListener() {

            boolean isHandled = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only DOWN, UP and CANCEL are consumed; consuming DOWN keeps the rest of the
                // gesture coming to this listener.
                isHandled = false;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isHandled = true;

                    mToggleTouchStartX = event.getX();

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isHandled = true;

                    float endX = event.getX();

                    // A move of 15 px or less counts as a tap and selects the half that was
                    // touched. Example: width 200, down at 40, up at 50 selects vocals, because 50
                    // <= 100. A longer move picks by direction: down at 150, up at 60 is leftward
                    // and selects vocals.
                    if (Math.abs(mToggleTouchStartX-endX) <= 15) {
                        // Each branch fires only when it changes the selection, so touching the
                        // side already selected does not reload the song.
                        if (endX <= (mVocalToggleButton.getWidth()/2) && !withVocals) {
                            withVocals = true;
                            doVocalToggle("vocals");
                        } else if (endX > (mVocalToggleButton.getWidth()/2) && withVocals) {
                            withVocals = false;
                            doVocalToggle("novocals");
                        }
                    } else {
                        if (endX <= mToggleTouchStartX && !withVocals) {
                            withVocals = true;
                            doVocalToggle("vocals");
                        } else if (endX > mToggleTouchStartX && withVocals) {
                            withVocals = false;
                            doVocalToggle("novocals");
                        }
                    }


                }
                return isHandled;
            }
        });





        mVocalToggleButtonSlider = (ImageView) getActivity().findViewById(R.id.imageView2);
        mVocalToggleIconVocals = (ImageView) getActivity().findViewById(R.id.iconVocals);
        mVocalToggleIconNoVocals = (ImageView) getActivity().findViewById(R.id.iconNoVocals);

        // The no-vocals icon starts invisible because withVocals starts true; doVocalToggle
        // cross-fades the two icons.
        mVocalToggleIconNoVocals.setAlpha(0.0f);

        // Record-button
        mRecordButton = (Button) getActivity().findViewById(R.id.button2);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnRecordNow(mSong);
            }
        });

        // Play-button
        mPlayButton = (ImageButton) getActivity().findViewById(R.id.playButton);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing stops the timer, so the labels and lyrics stay at the paused position.
                if (isPlaying) {
                    isPlaying = false;
                    mMediaPlayer.pause();

                    Drawable img = getResources().getDrawable( R.drawable.play_button );
                    mPlayButton.setBackground(img);

                    invalidateAudioTimer();

                } else if (isPrepared && mMediaPlayer != null) {
                    isPlaying = true;
                    Drawable img = getResources().getDrawable( R.drawable.pause_button );
                    mPlayButton.setBackground(img);

                    mMediaPlayer.start();
                    setAudioTimer();
                }
            }
        });


        // Scrub-button
        mScrubBar = (SeekBar) getActivity().findViewById(R.id.scrubBar);
        // Stays disabled until onPrepared sets the maximum to the track duration.
        mScrubBar.setEnabled(false);

        mScrubBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lyricsStreamerView.isScrubbing = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                lyricsStreamerView.isScrubbing = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateUI calls setProgress on every tick, which reaches this listener with
                // fromUser false; without the check, each tick would seek the player.
                if (fromUser && mMediaPlayer != null) {
                    mMediaPlayer.seekTo(progress);
                    // Progress is in milliseconds because the bar's maximum is totalTime.
                    updateUI(progress, false);
                }
            }
        });


        // Volume-bar
        mVolumeBar = (SeekBar)getActivity().findViewById(R.id.volumeBar);

        audioManager = (AudioManager)mKaraoke.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The bar's range is the stream's volume steps, so a progress value is used directly as a
        // volume index.
        mVolumeBar.setMax(maxVolume);
        mVolumeBar.setProgress(curVolume);

        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Flags 0 means no system volume panel and no sound. A setProgress from
                // updateVolumeUI also lands here and writes back the volume the stream already
                // has.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,0);
            }
        });

        timePlayedLabel = (TextView)getActivity().findViewById(R.id.timePlayedLabel);
        timeRemainingLabel = (TextView)getActivity().findViewById(R.id.timeRemainingLabel);

        lyricsStreamerView = (LyricsStreamerView)getActivity().findViewById(R.id.lyricsStreamerView);

        ViewTreeObserver vto = getView().getViewTreeObserver();
        // Layout can run before the view is measured, so the listener waits for a nonzero width
        // and then removes itself, sizing the lyrics view only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // When this is registered, not all dimension might have been calculated yet.
                // Wait for that event.
                int fragmentWidth = getView().getWidth();
                int fragmentHeight = getView().getHeight();

                if (fragmentWidth > 0) {
                    lyricsStreamerView.setLandscapeSize(fragmentHeight, fragmentWidth);
                    lyricsStreamerView.bringToFront();

                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });


        // load lyrics and song
        getLyrics(mSong.getLyricsFile());
        loadSong(mSong.getAudioFile());

    }

    /**
     * Reads the whole response line by line and adds the '\n' back after each line, because
     * readLine strips line endings. Exceptions are only logged, and renderLyrics is still called
     * with whatever lyricsData holds.
     */
    private void getLyrics(final String strUrl) {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    URL url = new URL(strUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();

                    InputStream iStream = urlConnection.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
                    StringBuffer sb = new StringBuffer();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        sb.append('\n');
                    }

                    lyricsData = sb.toString();

                    br.close();
                } catch (Exception e) {
                    Log.d("kvk", e.toString());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                lyricsStreamerView.renderLyrics(lyricsData);
            }
        };

        task.execute();
    }

    /**
     * The Handler is created on the calling main thread, so handleTime runs on the UI thread. The
     * runnable posts itself again every 100 ms until invalidateAudioTimer removes it.
     */
    private void setAudioTimer() {
        if (audioTimerRunnable == null) {
            audioTimerRunnable = new Runnable() {
                @Override
                public void run() {
                    handleTime();
                    audioTimerHandler.postDelayed(this, 100);
                }
            };

            audioTimerHandler = new Handler();
            audioTimerHandler.postDelayed(audioTimerRunnable, 100);
        }
    }

    /**
     * Nulling both fields lets the next setAudioTimer build a new loop.
     */
    private void invalidateAudioTimer() {
        if (audioTimerRunnable != null) {
            audioTimerHandler.removeCallbacks(audioTimerRunnable);
            audioTimerHandler = null;
            audioTimerRunnable = null;
        }
    }


    /**
     * Steps run in this order: stop the timer, save the old position, release the old player,
     * create the new one, register listeners, then prepare asynchronously. The position is read
     * before release, because release would lose it.
     */
    private void loadSong(String audioFile) {

        invalidateAudioTimer();

        try {
            // On the first load mMediaPlayer is null and the catch gives 0. Example: switching
            // tracks at 62000 ms saves 62000, and onPrepared seeks the new track there.
            previousCurrentTime = mMediaPlayer.getCurrentPosition();
        }
        catch (Exception e) {
            previousCurrentTime = 0;
        }

        isPrepared = false;

        if (mMediaPlayer != null) {
            // reset and then release free the old player's native resources before it is replaced.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mMediaPlayer = new MediaPlayer();


        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;

                totalTime = mp.getDuration();
                mScrubBar.setMax(totalTime);
                mScrubBar.setEnabled(true);

                // Playback starts before the saved position is applied; the seek below then moves
                // the running player.
                if (isPlaying) {
                    mMediaPlayer.start();
                    setAudioTimer();
                }

                if (previousCurrentTime > 0) {
                    mMediaPlayer.seekTo(previousCurrentTime);
                    updateUI(previousCurrentTime, false);
                    previousCurrentTime = 0;
                }
                else {
                    // A fresh load shows 0:00 and the full remaining time.
                    updateUI(0, false);
                }
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // When a song ends, the player goes back to 0 in the paused state, and reset=true
                // restarts the lyrics view instead of moving it forward.
                isPlaying = false;
                invalidateAudioTimer();

                Drawable img = getResources().getDrawable( R.drawable.play_button );
                mPlayButton.setBackground(img);

                // Guards against a player that onStop has already released and nulled.
                if (mMediaPlayer != null) {
                    mMediaPlayer.seekTo(0);
                    updateUI(0, true);
                }
            }
        });

        // If setDataSource fails, prepareAsync is skipped; onPrepared then never fires and play
        // stays ignored.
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
     * Callers pass the literal "vocals" or "novocals"; any target other than the "vocals" literal
     * takes the instrumental branch. Both branches send an analytics view event, cross-fade the
     * icons, move the slider and reload the matching track.
     */
    private void doVocalToggle(String target) {

        // Used for both icon fades and the slider move, so they finish together.
        final int TRANSITION_DURATION = 125;

        int newLeftMargin = 0;
        String toggleUrl = null;

        if (target == "vocals") {

            // tracking: switched to vocals
            HashMap<String,String> eventData = new HashMap<String,String>();
            eventData.put("name", "kinderenvoorkinderen.karaoke.app." + mSong.getUnderbarName() + ".metzang.pagina");
            Analytics.notifyViewEvent(eventData);

            newLeftMargin = 0;

            ObjectAnimator iconAnimatedAlpha1 = ObjectAnimator.ofFloat(mVocalToggleIconVocals, "alpha", 0f, 1f);
            iconAnimatedAlpha1.setDuration(TRANSITION_DURATION);
            iconAnimatedAlpha1.start();

            ObjectAnimator iconAnimatedAlpha2 = ObjectAnimator.ofFloat(mVocalToggleIconNoVocals, "alpha", 1f, 0f);
            iconAnimatedAlpha2.setDuration(TRANSITION_DURATION);
            iconAnimatedAlpha2.start();

            toggleUrl = mSong.getAudioFile();

        } else {

            // tracking: switched to instrumental
            HashMap<String,String> eventData2 = new HashMap<String,String>();
            eventData2.put("name", "kinderenvoorkinderen.karaoke.app." +mSong.getUnderbarName() + ".zonderzang.pagina");
            Analytics.notifyViewEvent(eventData2);

            // The instrumental position is 95 dp to the right, converted to pixels for the screen
            // density.
            newLeftMargin = (int)DpPixelConverter.convertDpToPixel(95.0f);

            ObjectAnimator iconAnimatedAlpha1 = ObjectAnimator.ofFloat(mVocalToggleIconVocals, "alpha", 1f, 0f);
            iconAnimatedAlpha1.setDuration(TRANSITION_DURATION);
            iconAnimatedAlpha1.start();

            ObjectAnimator iconAnimatedAlpha2 = ObjectAnimator.ofFloat(mVocalToggleIconNoVocals, "alpha", 0f, 1f);
            iconAnimatedAlpha2.setDuration(TRANSITION_DURATION);
            iconAnimatedAlpha2.start();

            toggleUrl = mSong.getAudioFileInstrumental();
        }

        // Animates translationX from the slider's current X to 0 or the 95 dp offset.
        ObjectAnimator sliderAnimatedX = ObjectAnimator.ofFloat(mVocalToggleButtonSlider, "translationX", mVocalToggleButtonSlider.getX(), newLeftMargin);
        sliderAnimatedX.setDuration(TRANSITION_DURATION);
        sliderAnimatedX.start();

        // Reloading keeps the position through previousCurrentTime, and keeps playing if isPlaying
        // is set.
        loadSong(toggleUrl);
    }



    /**
     * If the player is released or in a bad state, the exception is caught and the display falls
     * back to 0.
     */
    private void handleTime() {

        try {
            updateUI(mMediaPlayer.getCurrentPosition(), false);
        }
        catch (Exception e) {
            updateUI(0, false);
        }
    }

    /**
     * Example with totalTime 180000: currentTime 75500 gives 75.5 s, so the played label is 1:15.
     * Remaining time is (int)(180 - 75.5) = 104, shown as -1:44. totalTime/1000 is integer
     * division, so partial seconds of the duration are dropped.
     */
    private void updateUI(int currentTime, boolean reset) {

        float currentTimeNumber = currentTime/1000f;

        mScrubBar.setProgress(currentTime);

        if (reset) {
            lyricsStreamerView.resetStreamer();
        }
        else {
            lyricsStreamerView.updateStreamer(currentTimeNumber);
        }

        int tpMin = (int)(currentTimeNumber/60);
        int tpSec = (int)(currentTimeNumber%60);

        int timeRemaining = (int)((totalTime/1000) - currentTimeNumber);

        int trMin = timeRemaining/60;
        int trSec = timeRemaining%60;

        timePlayedLabel.setText(String.format("%d:%02d", tpMin, tpSec));
        timeRemainingLabel.setText(String.format("-%d:%02d", trMin, trSec));

        // Calling this on every tick lets the volume bar follow changes made with the hardware
        // keys.
        updateVolumeUI();
    }

    @Override
    public void updateVolumeUI() {

        // The catch covers calls made before audioManager and mVolumeBar are set, and leaves the
        // bar as it was.
        try {
            int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mVolumeBar.setProgress(curVolume);
        } catch( Exception e ) { };
    }

    @Override
    public void onResume() {
        super.onResume();

        HashMap<String,String> eventData = new HashMap<String,String>();
        // Always reports the vocals page, also when the instrumental track is chosen.
        eventData.put("name", "kinderenvoorkinderen.karaoke.app." + mSong.getUnderbarName() + ".metzang.pagina");
        Analytics.notifyViewEvent(eventData);

        // onStop released the player; the chosen track is loaded again, stopped at the start.
        if (mMediaPlayer == null) {
            // On the first resume, the player created in onActivityCreated already exists, so no
            // second load happens.
            loadSong(withVocals ? mSong.getAudioFile() : mSong.getAudioFileInstrumental());
        }
    }

    @Override
    public void onStop() {

        // The timer stops first, so the loop does not poll a player that is being released.
        invalidateAudioTimer();

        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Resets the play state and position, so the reload in onResume starts paused at 0 with
        // the play icon shown.
        isPlaying = false;
        mPlayButton.setBackground(getResources().getDrawable(R.drawable.play_button));
        previousCurrentTime = 0;

        // Brings the lyrics view back to the start, which matches the position reset above.
        lyricsStreamerView.resetStreamer();

        super.onStop();
    }





    /**
     * The host activity implements this; a record tap passes it the current song.
     */
    public interface OnRecordNowListener {
        public void OnRecordNow(Song song);
    }

}
