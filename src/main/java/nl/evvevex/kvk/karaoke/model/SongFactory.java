/*
 * Loads the song list through Api.getSongs and keeps it in songs for lookups by ID. loadSong first
 * replaces the list with an empty one and then starts the request. On an HTTP 200 response it
 * parses the response's "items" array into Song objects through parseSongs and parseSong. It then
 * passes the response to the caller's callback whatever its code. Parsing each song also starts
 * that song's image download.
 */
package nl.evvevex.kvk.karaoke.model;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import nl.evvevex.kvk.karaoke.api.Api;
import nl.evvevex.kvk.karaoke.api.Callback;
import nl.evvevex.kvk.karaoke.api.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongFactory {
    public ArrayList<Song> songs;

    public SongFactory() {
    }

    /**
     * A linear scan that returns the first match, or null. songs is null until loadSong has run,
     * so the scan fails if loadSong was never called.
     */
    public Song getSong(String songId) {
        Iterator<Song> it = songs.iterator();
        Song song;
        while (it.hasNext()) {
            song = it.next();
            if (song.songId.equals(songId)) {
                return song;
            }
        }

        Log.d("KVK Karaoke", "No song found for songID " + songId);
        return null;
    }

    public void loadSong(final Callback callback) {
        // Replacing the list before the request means getSong sees an empty list, not the old
        // songs, while loading is in progress.
        songs = new ArrayList<Song>();
        Api.getSongs(new Callback() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onCompleted(Response response) {
                // For any other code the list stays empty, but the callback still runs, so callers
                // must check the response code themselves.
                if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    parseSongs(response.getResponseData());
                }

                callback.onCompleted(response);
            }
        });
    }

    public void parseSongs(JSONObject data) {
        try {
            // If element i is not an object, the loop stops there: songs before i stay in the list
            // and the rest are skipped. A missing "items" key skips the whole list.
            JSONArray songList = (JSONArray) data.get("items");
            for (int i=0; i<songList.length(); i++) {
                JSONObject songData = songList.getJSONObject(i);
                songs.add(parseSong(songData));
            }
        }
        catch ( JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every field is required. The first missing key throws, fields assigned before it keep their
     * values, later ones stay null, and the partly filled song is still returned. For example, a
     * missing "url" leaves the album fields null and skips the image download.
     */
    public static Song parseSong(JSONObject songData) {
        Song song = new Song();
        try {
            song.songId = songData.getString("id");
			song.title = songData.getString("title");
			song.durationInSeconds = songData.getInt("duration");
			song.durationFormatted = songData.getString("duration_formatted");
            song.audioFile = songData.getString("audio_file");
            song.audioFileInstrumental = songData.getString("audio_file_instrumental");
            song.lyricsFile = songData.getString("lyrics_file");
			song.image = songData.getString("image");
            song.url = songData.getString("url");

			JSONObject albumData = songData.getJSONObject("album");
			song.albumId = albumData.getString("id");
			song.albumTitle = albumData.getString("title");
			song.albumCDNumber = albumData.getString("cd_number");
			song.albumImage = albumData.getString("image");
            // Runs only once every field above has parsed, so the image path is set before
            // loadImage builds the URL from it.
            song.loadImage();
        }
        catch ( JSONException e) {
            e.printStackTrace();
        }

        return song;
    }
}
