package nl.evvevex.kvk.karaoke.api;

/**
 * Hears about one API call: onStart before the request is sent, onCompleted on the main thread
 * with the server's answer (or a non-200 Response when the server could not be reached).
 */
public interface Callback {
	void onStart();

	void onCompleted(Response response);
}
