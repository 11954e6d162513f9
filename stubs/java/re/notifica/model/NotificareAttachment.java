// Stand-in for the SDK's notification attachment: a media file's type and URI.
package re.notifica.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareAttachment {
    private final String mimeType;
    private final String uri;

    public NotificareAttachment(JSONObject json) throws JSONException {
        mimeType = json.isNull("mimeType") ? null : json.getString("mimeType");
        uri = json.getString("uri");
    }

    public String getUri() {
        return uri;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("mimeType", mimeType).put("uri", uri);
    }
}
