// Stand-in for the SDK's application info: action categories by name and region settings.
package re.notifica.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class NotificareApplicationInfo {
    private final Map<String, Object> actionCategories = new HashMap<>();
    private final NotificareRegionConfig regionConfig;

    public NotificareApplicationInfo(JSONObject json) throws JSONException {
        JSONArray categories = json.optJSONArray("actionCategories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            actionCategories.put(category.getString("name"), category);
        }
        JSONObject region = json.optJSONObject("regionConfig");
        regionConfig = region != null ? new NotificareRegionConfig(region) : null;
    }

    public Map<String, Object> getActionCategories() {
        return actionCategories;
    }

    public NotificareRegionConfig getRegionConfig() {
        return regionConfig;
    }
}
