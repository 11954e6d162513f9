/*
 * Calls the listener's onPlay or onPause right after VideoView's own start or pause. It fires only
 * for calls that go through these two methods, and does nothing while no listener is set.
 */
package nl.melbetra.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener when playback starts or pauses.
 */
public class VideoViewWithPlayPauseEvents extends VideoView {

	public interface PlayPauseListener {
		void onPlay();

		void onPause();
	}

	private PlayPauseListener mListener;

	public VideoViewWithPlayPauseEvents(Context context) {
		super(context);
	}

	public VideoViewWithPlayPauseEvents(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		mListener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (mListener != null) {
			mListener.onPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (mListener != null) {
			mListener.onPause();
		}
	}
}
