package nl.evvevex.kvk.karaoke.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to one API call: the HTTP status (0 when no connection was made), the body as text
 * and, when the body is a JSON object, parsed.
 */
public class Response {
	private final int responseCode;
	private final String responseString;

	public Response(int responseCode, String responseString) {
		this.responseCode = responseCode;
		this.responseString = responseString;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseString() {
		return responseString;
	}

	public JSONObject getResponseData() {
		try {
			return new JSONObject(responseString);
		} catch (JSONException e) {
			return null;
		}
	}
}
