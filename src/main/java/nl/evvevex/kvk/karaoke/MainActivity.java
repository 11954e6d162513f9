/*
 * Hosts the two-tab main screen and routes navigation between its fragments. A FragmentTabHost
 * holds a "karaoke" container and a "submissions" container. Each fragment callback looks up a
 * container by its tab tag and then pushes, pops or resets that container's stack, so the song
 * flow runs from list to details, recorder, review and submit, and then to terms or thank-you.
 * activeFragment records the last fragment pushed so the hardware volume keys can refresh its
 * volume display. Back presses pop the current tab's container and close the activity when there
 * is nothing to pop.
 */
package nl.evvevex.kvk.karaoke;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import nl.evvevex.kvk.karaoke.fragments.BaseContainerFragment;
import nl.evvevex.kvk.karaoke.fragments.BaseFragment;
import nl.evvevex.kvk.karaoke.fragments.SongContainerFragment;
import nl.evvevex.kvk.karaoke.fragments.SongDetailsFragment;
import nl.evvevex.kvk.karaoke.fragments.SongListFragment;
import nl.evvevex.kvk.karaoke.fragments.SongRecorderFragment;
import nl.evvevex.kvk.karaoke.fragments.SongReviewFragment;
import nl.evvevex.kvk.karaoke.fragments.SongSubmitFragment;
import nl.evvevex.kvk.karaoke.fragments.SubmissionContainerFragment;
import nl.evvevex.kvk.karaoke.fragments.SubmissionDetailsFragment;
import nl.evvevex.kvk.karaoke.fragments.SubmissionOverviewFragment;
import nl.evvevex.kvk.karaoke.fragments.TermsFragment;
import nl.evvevex.kvk.karaoke.fragments.ThankYouFragment;
import nl.evvevex.kvk.karaoke.model.Song;
import nl.evvevex.kvk.karaoke.model.Submission;

public class MainActivity extends FragmentActivity implements
		SongListFragment.OnSongSelectedListener,
		SongDetailsFragment.OnRecordNowListener,
		SongRecorderFragment.OnReviewVideoListener,
		SongReviewFragment.OnSubmitVideoListener,
		SongSubmitFragment.OnShowTermsListener,
		SongSubmitFragment.OnShowThankYouListener,
		SubmissionOverviewFragment.OnSubmissionSelectedListener,
		TermsFragment.OnSuicidalFragmentListener,
		ThankYouFragment.OnShowSubmissionsListener,
		TabHost.OnTabChangeListener {
	/**
	 * The tab tags are also the tags of the container fragments, which is how the callbacks find
	 * them with findFragmentByTag.
	 */
	private FragmentTabHost mTabHost;
	private View karaokeTabView;
	private View submissionTabView;
	/**
	 * The last fragment pushed through a callback; it receives updateVolumeUI when a volume key is
	 * pressed.
	 */
	private BaseFragment activeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// R.id.content_frame is where the tab host shows the selected tab's container fragment.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.content_frame);

		// Create tabs with custom styling
		karaokeTabView = LayoutInflater.from(this).inflate(
				R.layout.tabwidget_tabs, mTabHost.getTabWidget(), false);
		// Both tabs inflate the same layout, and only the submissions tab swaps its icon, so the
		// karaoke tab keeps the layout's default image.
		submissionTabView = LayoutInflater.from(this).inflate(
				R.layout.tabwidget_tabs, mTabHost.getTabWidget(), false);
		((ImageView) submissionTabView.findViewById(R.id.tabImage))
				.setImageResource(R.drawable.tabbar_icon_submissions);

		mTabHost.addTab(
				mTabHost.newTabSpec("karaoke")
						.setIndicator(karaokeTabView),
				SongContainerFragment.class, null);
		mTabHost.addTab(
				mTabHost.newTabSpec("submissions").setIndicator(
						submissionTabView),
				SubmissionContainerFragment.class, null);

		mTabHost.setOnTabChangedListener(this);
		// Calls the listener directly so the indicators start with the first tab highlighted,
		// before any tab change has fired.
		onTabChanged("karaoke");
	}

	@Override
	public void OnSongSelected(Song song) {
		// Only the songId is handed to the new fragment, not the Song object.
		activeFragment = SongDetailsFragment.newInstance(song.songId);

		SongContainerFragment container = (SongContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("karaoke");
		container.replaceFragment(activeFragment, true);
	}

	@Override
	public void OnRecordNow(Song song) {
		activeFragment = SongRecorderFragment.newInstance(song.songId);

		SongContainerFragment container = (SongContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("karaoke");
		container.replaceFragment(activeFragment, true);
	}

	@Override
	public void OnReviewVideo(Song song, Uri videoUri) {
		// The video Uri travels to the fragment as a string.
		activeFragment = SongReviewFragment.newInstance(song.songId,
				videoUri.toString());

		SongContainerFragment container = (SongContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("karaoke");
		container.replaceFragment(activeFragment, true);
	}

	@Override
	public void OnRecordAgain() {
		SongContainerFragment container = (SongContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("karaoke");
		// Pops the review screen to go back to the recorder, and clears activeFragment so the
		// volume keys stop updating the popped fragment.
		container.popFragment();
		activeFragment = null;
	}

	@Override
	public void OnSubmitVideo(Song song, Uri videoUri, Uri imageUri) {
		activeFragment = SongSubmitFragment.newInstance(song.songId,
				videoUri.toString(), imageUri.toString());

		SongContainerFragment container = (SongContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("karaoke");
		container.replaceFragment(activeFragment, true);
	}

	@Override
	public void OnSubmissionSelected(Submission submission) {
		// Unlike the song screens, the Submission object is set directly on the fragment instead
		// of being passed through newInstance.
		activeFragment = new SubmissionDetailsFragment();
		((SubmissionDetailsFragment) activeFragment)
				.setSubmission(submission);
		SubmissionContainerFragment container = (SubmissionContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("submissions");
		container.replaceFragment(activeFragment, true);
	}

	@Override
	public void OnShowTerms() {
		activeFragment = new TermsFragment();

		SongContainerFragment container = (SongContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("karaoke");
		container.replaceFragment(activeFragment, true);
	}

	@Override
	public void OnThankYou(Song song, Uri videoUri, Uri imageUri,
			String submissionId) {
		activeFragment = ThankYouFragment.newInstance(song.songId,
				videoUri.toString(), submissionId);

		SongContainerFragment container = (SongContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("karaoke");
		container.replaceFragment(activeFragment, false);
	}

	@Override
	public void onFragmentSuicide(String tag) {
		SongContainerFragment container = (SongContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("karaoke");
		// The tag argument is ignored. The top of the karaoke stack is popped, which is where
		// OnShowTerms pushed the terms fragment.
		container.popFragment();
	}

	@Override
	public void OnShowSubmissions() {
		SongContainerFragment songContainer = (SongContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("karaoke");
		// Clears the karaoke stack and shows a fresh song list, so returning to that tab starts at
		// the list instead of the thank-you screen.
		songContainer.resetStack();
		songContainer.replaceFragment(new SongListFragment(), false);
		
		Intent intent = new Intent();
		// Sent as a local broadcast, so only receivers registered with LocalBroadcastManager in
		// this process get ACTION_RELOAD.
		intent.setAction(Karaoke.ACTION_RELOAD);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		// Switching tabs goes through the registered listener, so onTabChanged updates the
		// indicator alpha.
		mTabHost.setCurrentTabByTag("submissions");
	}

	@Override
	public void onTabChanged(String tabTag) {
		ImageView karaokeTvImage = (ImageView) karaokeTabView
				.findViewById(R.id.tabImage);
		ImageView submissionTvImage = (ImageView) submissionTabView
				.findViewById(R.id.tabImage);

		// The selected tab's indicator is drawn at full opacity and the other at half. A tag other
		// than these two leaves both alphas unchanged.
		if (tabTag.equals("karaoke")) {
			karaokeTvImage.setAlpha(1.0f);
			submissionTvImage.setAlpha(0.5f);
		}

		if (tabTag.equals("submissions")) {
			karaokeTvImage.setAlpha(0.5f);
			submissionTvImage.setAlpha(1.0f);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Both volume keys adjust the music stream directly, and FLAG_REMOVE_SOUND_AND_VIBRATE
			// suppresses the feedback sound and vibration.
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
			
			// Lets the shown fragment refresh its own volume indicator after the change.
			if (activeFragment != null) {
				activeFragment.updateVolumeUI();
			}
			
			// Returning true consumes the key, so the system does not apply its default volume
			// handling as well.
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handled on key up. The current tab's container pops one screen, and the
			// activity finishes when there is no container or popFragment returns false.
			BaseContainerFragment container = (BaseContainerFragment) getSupportFragmentManager()
					.findFragmentByTag(mTabHost.getCurrentTabTag());

			if (container == null || container.popFragment() == false) {
				finish();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void toggleTabBar(boolean visibility) {
		if (visibility) {
			mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		} else {
			mTabHost.getTabWidget().setVisibility(View.GONE);
		}
	}
}
