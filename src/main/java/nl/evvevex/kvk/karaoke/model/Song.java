/*
 * Holds one song's metadata, filled in elsewhere, and builds full URLs for its files by putting
 * the "website" configuration property of the application's Karaoke context in front of each
 * stored relative path. loadImage downloads the cover image on its own thread into a static map
 * shared by every Song and keyed by full URL. getImageBitmap reads from that map. When the
 * download ends, a Handler passes control back to the thread that called loadImage, which
 * refreshes the SongAdapter given through setAdapter. An adapter set after the download has
 * finished is not notified.
 */
package nl.evvevex.kvk.karaoke.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.helper.SongAdapter;

public class Song {
	public String songId;
	public String title;
	public String albumId;
	public String albumTitle;
	public String albumCDNumber;
	public int durationInSeconds;
	public String durationFormatted;
    public String audioFile;
    public String audioFileInstrumental;
    public String lyricsFile;
	public String image;
	public String albumImage;
    public String url;
	public Bitmap imageBitmap;

    public String getImageUrl() {
        // prefix the configured website; null when no website is configured
        String website = getConfigurationProperty("website");
        return website != null && website.length() > 0 ? getConfigurationProperty("website") + image : null;
    }

	public String getAlbumImageUrl() {
		String website = getConfigurationProperty("website");
		return website != null && website.length() > 0 ? getConfigurationProperty("website") + albumImage : null;
	}

    /**
     * The result is plain concatenation, so website W and audioFile P give W+P; any separator
     * between them must already be in W or P.
     */
    public String getAudioFile() {
        String website = getConfigurationProperty("website");
        return website != null && website.length() > 0 ? getConfigurationProperty("website") + audioFile : null;
    }

    public String getAudioFileInstrumental() {
        String website = getConfigurationProperty("website");
        return website != null && website.length() > 0 ? getConfigurationProperty("website") + audioFileInstrumental : null;
    }

    public String getLyricsFile() {
        String website = getConfigurationProperty("website");
        return website != null && website.length() > 0 ? getConfigurationProperty("website") + lyricsFile : null;
    }

    /**
     * Example: "Hey,  Jude!" loses the comma and "!" to give "Hey  Jude", then becomes
     * "hey__jude", one underscore per space; accented letters such as é are dropped, not
     * transliterated.
     */
    public String getUnderbarName() {
        // remove all special characters
        String result = title.replaceAll("[^a-zA-Z0-9 ]", "");

        // trim beginning and ending whitespace, replace remaining whitespace with underscore, make lowercase
        return result.trim().replace(' ', '_').toLowerCase(new Locale("nl", "NL"));
    }

	/**
	 * Read again on every call, so the URL getters pick up a configuration change the next time
	 * they are called.
	 */
	private static String getConfigurationProperty(String propertyname)
	{
		final Karaoke karaoke = (Karaoke) Karaoke.getContext();
		return karaoke.configuration.getProperty(propertyname);
	}

    /**
     * Shared across all songs and keyed by image URL, so songs sharing an image download it once.
     * A null value marks a download in progress or one that failed. Download threads write it
     * while the UI thread reads it, so it is synchronized.
     */
    private static final Map<String, Bitmap> images = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * Returns null while the download is pending, after it has failed, before loadImage has run,
     * or when no website is configured.
     */
    public Bitmap getImageBitmap() {
        return images.get(getImageUrl());
    }

	/**
	 * Read by the download thread, so only an adapter set before the download finishes gets
	 * notified.
	 */
	private SongAdapter adapter;

	public void setAdapter(SongAdapter adapter) {
		this.adapter = adapter;
	}

    public void loadImage() {
        // Any key already in the map, whether a loaded bitmap or the null placeholder, ends the
        // call, so each URL is fetched at most once per process and a failed download is never
        // retried.
        if (images.containsKey(getImageUrl()) || getImageUrl() == null || getImageUrl().equals("")) {
            return;
        }
        // The placeholder goes in before the thread starts, so another song with the same image
        // that calls loadImage in the meantime returns at the check above.
        images.put(getImageUrl(), null);
		// The no-argument Handler binds to the calling thread's Looper, so notifyAdapter runs
		// there, normally the UI thread; on a thread without a Looper this constructor throws.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				notifyAdapter();
			}
		};
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				// A lower priority keeps image downloads from competing with UI work.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				try {
					InputStream in = (InputStream) new URL(getImageUrl()).getContent();
					// decodeStream returns null for data it cannot decode; that null replaces the
					// placeholder, so the image stays missing, yet the adapter is still notified.
					Bitmap ret = BitmapFactory.decodeStream(in);
					in.close();
    				imageBitmap = ret;
			    	// The URL is computed again here, so the key matches the placeholder only if
			    	// the website setting has not changed since loadImage ran.
			    	images.put(getImageUrl(), ret);

			        if (adapter != null) {
			        	handler.sendEmptyMessage(0);
			        }
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
    }

    /**
     * Calls the adapter without a null check; the Handler path reaches it only after the download
     * thread has seen a non-null adapter.
     */
    public void notifyAdapter() {
    	adapter.notifyDataSetChanged();    	
    }

    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Bitmap doInBackground(String... param) {
            Bitmap ret = null;
            try {
                ret = BitmapFactory.decodeStream((InputStream)new URL(param[0]).getContent());

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
        @Override
        protected void onProgressUpdate(String... progress) {
        }
        @Override
        protected void onPostExecute(Bitmap ret) {
            if (ret != null) {
                imageBitmap = ret;
                Log.d("kvk", "width:" + imageBitmap.getWidth() + " height:" + imageBitmap.getHeight());
                images.put(getImageUrl(), ret);
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }

            }
            else {
                Log.e("ImageLoadTask", "Failed to load " + title + " image");
            }
        }
    }
}
