// Stand-in for the application's region settings: the proximity UUID its beacons share.
package re.notifica.model;

import org.json.JSONObject;

public class NotificareRegionConfig {
    private final String proximityUUID;

    public NotificareRegionConfig(JSONObject json) {
        proximityUUID = json.isNull("proximityUUID") ? null : json.optString("proximityUUID");
    }

    public String getProximityUUID() {
        return proximityUUID;
    }
}
