/*
 * Holds one video submission, with its sender details, counts, song and thumbnail. Its getters
 * build full URLs by putting the "website" configuration property in front of the stored relative
 * paths. loadThumbnail starts an AsyncTask that downloads and decodes the thumbnail off the UI
 * thread. The task's onPostExecute then stores the bitmap in imageBitmap and refreshes the
 * SubmissionAdapter given through setAdapter. There is no shared cache, unlike Song, so each call
 * downloads the image again.
 */
package nl.evvevex.kvk.karaoke.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.helper.SubmissionAdapter;

public class Submission {

    public String age;
    public String videoUrl;
    public String submissionId;
    public Date creationDate;
    public int favorite;
    public int likes;
    public int reports;
    public String submissionPath;
    public String name;
    public String email;
    public Song song;
    public String thumbnailPath;
    public Bitmap imageBitmap;

    public String getThumbnailUrl() {
        // prefix the configured website; null when no website is configured
        String website = getConfigurationProperty("website");
        return website != null && website.length() > 0 ? getConfigurationProperty("website") + thumbnailPath : null;
    }

    /**
     * Same rule as getThumbnailUrl: website W and submissionPath P give W+P, or null when W is
     * null or empty.
     */
    public String getSubmissionUrl() {
        String website = getConfigurationProperty("website");
        return website != null && website.length() > 0 ? getConfigurationProperty("website") + submissionPath : null;
    }

    private static String getConfigurationProperty(String propertyname) {
        final Karaoke karaoke = (Karaoke) Karaoke.getContext();
        return karaoke.configuration.getProperty(propertyname);
    }

    /**
     * Read in onPostExecute, so an adapter set before the download completes is the one refreshed.
     */
    private SubmissionAdapter adapter;

    public void setAdapter(SubmissionAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Each call starts a fresh task with no duplicate check. AsyncTask requires execute to be
     * called on the UI thread.
     */
    public void loadThumbnail() {
        if (getThumbnailUrl() == null || getThumbnailUrl().equals("")) {
            return;
        }
        new ImageLoadTask().execute(getThumbnailUrl());
    }

    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Bitmap doInBackground(String... param) {
            Bitmap ret = null;
            try {
                InputStream in = (InputStream) new URL(param[0]).getContent();
                ret = BitmapFactory.decodeStream(in);
                in.close();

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
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else {
                Log.e("ImageLoadTask", "Failed to load " + name + " image");
            }
        }
    }
}
