// Stand-in for the SDK's region: its id, centre and radius in metres; keeps the JSON it was read from.
package re.notifica.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareRegion implements Parcelable {
    private final JSONObject json;
    private final String regionId;
    private final NotificarePoint geometry;
    private final double distance;

    public NotificareRegion(JSONObject json) throws JSONException {
        this.json = json;
        regionId = json.getString("_id");
        geometry = json.has("geometry") ? new NotificarePoint(json.getJSONObject("geometry")) : null;
        distance = json.optDouble("distance", 0);
    }

    public String getRegionId() {
        return regionId;
    }

    public NotificarePoint getGeometry() {
        return geometry;
    }

    public double getDistance() {
        return distance;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject(json.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(json.toString());
    }

    public static final Creator<NotificareRegion> CREATOR = new Creator<NotificareRegion>() {
        @Override
        public NotificareRegion createFromParcel(Parcel parcel) {
            try {
                return new NotificareRegion(new JSONObject(parcel.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public NotificareRegion[] newArray(int size) {
            return new NotificareRegion[size];
        }
    };
}
