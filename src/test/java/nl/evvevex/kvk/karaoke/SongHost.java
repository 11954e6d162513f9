package nl.evvevex.kvk.karaoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.evvevex.kvk.karaoke.model.Song;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part in the song flow on Robolectric's shadows: a back and a front camera with
 * camcorder profiles, media players that know each served audio file's duration (read from its
 * WAV header), and the clip the camera films with a frame for its thumbnail.
 */
public class SongHost {
	public static final byte[] CLIP = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
	/** Every media player the app created, oldest first. */
	public static final List<ShadowMediaPlayer> players = new ArrayList<>();

	private static View screen;

	/** Call with the main screen once the songs are loaded. */
	public static void setUp(Activity main) throws IOException {
		screen = main.getWindow().getDecorView();
		// frames come only as time passes, not whenever one is asked for
		ShadowChoreographer.setPaused(true);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
		int[][] profiles = { { CamcorderProfile.QUALITY_LOW, 176, 144 }, { CamcorderProfile.QUALITY_QCIF, 176, 144 },
				{ CamcorderProfile.QUALITY_QVGA, 320, 240 }, { CamcorderProfile.QUALITY_CIF, 352, 288 } };
		for (int[] p : profiles) {
			ShadowCamcorderProfile.addProfile(1, p[0], ShadowCamcorderProfile.createProfile(0, p[0], 2, 2,
					500000, 30, p[1], p[2], 3, 64000, 44100, 1));
		}
		Karaoke karaoke = (Karaoke) RuntimeEnvironment.getApplication();
		for (Song song : karaoke.songFactory.songs) {
			for (String url : new String[] { song.getAudioFile(), song.getAudioFileInstrumental() }) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
						new ShadowMediaPlayer.MediaInfo(wavMillis(url), 0));
			}
		}
		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// a call in the wrong state fails as on a phone
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
	}

	/** Length of a PCM WAV file: its data size over its byte rate. */
	private static int wavMillis(String url) throws IOException {
		ByteBuffer wav;
		try (InputStream in = new URL(url).openStream()) {
			wav = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		}
		return (int) (wav.getInt(40) * 1000L / wav.getInt(28));
	}

	public static ShadowMediaPlayer player() {
		return players.get(players.size() - 1);
	}

	/**
	 * Call when recording has started: the clip lands in the recorder's output file, 12 s long and
	 * 320x240 with a frame halfway for the thumbnail, or with no frame to read. (Written now, not on
	 * stop: hooking the recorder's stop needs a custom shadow, which would split the shared sandbox.)
	 */
	public static String film() throws IOException {
		return film(true);
	}

	public static String film(boolean frame) throws IOException {
		String path = ReflectionHelpers.getField(ReflectionHelpers.getField(AppHost.main.get(), "activeFragment"), "mVideoPath");
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(CLIP);
		}
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
		if (frame) {
			ShadowMediaMetadataRetriever.addFrame(path, 6000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		}
		return path;
	}

	/** Lets the given time pass on the main looper (players, timers, animations), the screen drawn in frames. */
	public static void pass(long millis) {
		for (long t = 0; t < millis; t += 50) {
			// the display draws a frame at its time, as ViewRootImpl would with a real surface
			ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime",
					SystemClock.uptimeMillis());
			screen.draw(new Canvas());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - t)));
		}
	}

	/** Waits with the clock running: a frame's sync barrier holds the looper's messages until it is drawn. */
	public static void passUntil(BooleanSupplier condition) {
		AppHost.waitUntil(() -> {
			pass(50);
			return condition.getAsBoolean();
		});
	}

	/** A finger down at fromX and up at toX, halfway down the view. */
	public static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
		pass(200);
	}
}
