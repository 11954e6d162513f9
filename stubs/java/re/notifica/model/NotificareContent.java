// Stand-in for the SDK's notification content item: a type and its data (a URL string for URL-scheme
// and pass notifications).
package re.notifica.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareContent {
    private final String type;
    private final Object data;

    public NotificareContent(JSONObject json) throws JSONException {
        type = json.getString("type");
        data = json.opt("data");
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("type", type).put("data", data);
    }
}
