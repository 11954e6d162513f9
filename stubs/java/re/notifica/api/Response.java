// Stand-in for the SDK's API response: status, body and, for a failed connection or a non-2xx status, an error.
package re.notifica.api;

import re.notifica.NotificareError;

public class Response {
    private final int responseCode;
    private final String responseString;
    private final NotificareError error;

    Response(int responseCode, String responseString, NotificareError error) {
        this.responseCode = responseCode;
        this.responseString = responseString;
        this.error = error;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }

    public NotificareError getError() {
        return error;
    }
}
