package nl.evvevex.kvk.karaoke;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import nl.evvevex.kvk.karaoke.model.Song;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import re.notifica.SdkHost;

/**
 * The app's start on Robolectric (README: the start command): the stand-in servers, the launcher,
 * the main screen's song titles, the device's push registration and a screenshot in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** The servers are up before the application is created, as on a phone. */
	@BeforeClass
	public static void servers() throws Exception {
		AppHost.startServers();
	}

	@Test
	public void start() throws Exception {
		Activity main = AppHost.launch();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		AppHost.waitUntil(() -> list.getCount() > 0
				&& ((Song) list.getItemAtPosition(list.getCount() - 1)).getImageBitmap() != null);
		System.out.println("The main screen (" + main.getClass().getSimpleName() + ") shows:");
		for (int i = 0; i < list.getCount(); i++) {
			Song song = (Song) list.getItemAtPosition(i);
			System.out.println("  " + song.title + " (" + song.albumTitle + ")");
		}
		System.out.println("Push notifications: device " + SdkHost.register(null) + " registered");
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
