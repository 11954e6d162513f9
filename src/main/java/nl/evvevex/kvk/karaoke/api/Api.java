/*
 * Builds each request as a path relative to the configured website and hands it to call. call
 * reports onStart on the calling thread, runs the HTTP exchange on an AsyncTask and delivers a
 * Response to onCompleted from onPostExecute. String query and path values pass through encode. A
 * request that carries a file streams it as the body with the given content type. An IOException
 * anywhere in the exchange comes back as a Response with code 0 and the exception's text instead
 * of being thrown.
 */
package nl.evvevex.kvk.karaoke.api;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import nl.evvevex.kvk.karaoke.Karaoke;

/**
 * The karaoke server's API. Each call runs on a background AsyncTask; the callback may be null.
 * Paths are relative to the configured website.
 */
public class Api {

	public static void getSongs(Callback callback) {
		call("GET", "api/songs", null, null, callback);
	}

	/**
	 * limit and offset are ints, so they go in unencoded; limit 20 and offset 40 give
	 * api/submissions?limit=20&offset=40.
	 */
	public static void getSubmissions(int limit, int offset, Callback callback) {
		call("GET", "api/submissions?limit=" + limit + "&offset=" + offset, null, null, callback);
	}

	/** Creates a submission for the song with the thumbnail image at imageUri; answers {"id": ...}. */
	public static void createSubmission(String songId, String name, String email, String age,
			Uri imageUri, Callback callback) {
		// The four form values are URL-encoded so that a value containing & or spaces cannot split
		// the query; the thumbnail file goes as the image/jpeg body.
		call("POST", "api/submissions?song_id=" + encode(songId) + "&name=" + encode(name)
				+ "&email=" + encode(email) + "&age=" + encode(age), imageUri, "image/jpeg", callback);
	}

	public static void uploadVideo(String submissionId, Uri videoUri, Callback callback) {
		call("POST", "api/submissions/" + encode(submissionId) + "/video", videoUri, "video/mp4", callback);
	}

	public static void verifySubmission(String submissionId, Callback callback) {
		call("POST", "api/submissions/" + encode(submissionId) + "/verify", null, null, callback);
	}

	public static void likeSubmission(String submissionId, Callback callback) {
		call("POST", "api/submissions/" + encode(submissionId) + "/like", null, null, callback);
	}

	public static void unlikeSubmission(String submissionId, Callback callback) {
		call("POST", "api/submissions/" + encode(submissionId) + "/unlike", null, null, callback);
	}

	private static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the
			// UnsupportedEncodingException caught as IOException is not expected here.
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void call(final String method, final String path, final Uri body,
			final String contentType, final Callback callback) {
		if (callback != null) {
			callback.onStart();
		}
		// The website is read on the calling thread and joined to the path as is, so the
		// configured value must end in a slash for "api/songs" to form a valid address.
		final String website = ((Karaoke) Karaoke.getContext()).configuration.getProperty("website");
		new AsyncTask<Void, Void, Response>() {
			@Override
			protected Response doInBackground(Void... params) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(website + path).openConnection();
					connection.setRequestMethod(method);
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", contentType);
						// The body Uri is opened by its path as a local file, so it must point at
						// a file on the device.
						InputStream in = new FileInputStream(body.getPath());
						OutputStream out = connection.getOutputStream();
						copy(in, out);
						in.close();
						out.close();
					} else if (method.equals("POST")) {
						// A POST with nothing to send still opens and closes the output stream, so
						// the request goes out with an empty body.
						connection.setDoOutput(true);
						connection.getOutputStream().close();
					}
					int code = connection.getResponseCode();
					// Codes of 400 and above carry their body on the error stream; for a 404 the
					// text comes from getErrorStream, which may be null and then leaves the text
					// empty.
					InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					if (in != null) {
						copy(in, text);
						in.close();
					}
					return new Response(code, text.toString("UTF-8"));
				} catch (IOException e) {
					// Code 0 marks that no HTTP status was obtained; the text is the exception's,
					// which getResponseData cannot parse as JSON.
					return new Response(0, String.valueOf(e));
				}
			}

			@Override
			protected void onPostExecute(Response response) {
				// onPostExecute runs on the main thread, so callbacks may touch views directly.
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		}.execute();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Copies in chunks of up to 8192 bytes until read returns -1; neither stream is closed
		// here, the caller closes both.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}
}
