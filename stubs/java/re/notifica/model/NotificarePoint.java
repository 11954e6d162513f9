// Stand-in for the SDK's GeoJSON point: {"type": "Point", "coordinates": [longitude, latitude]}.
package re.notifica.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificarePoint implements Parcelable {
    private final double latitude;
    private final double longitude;

    public NotificarePoint(JSONObject json) throws JSONException {
        JSONArray coordinates = json.getJSONArray("coordinates");
        longitude = coordinates.getDouble(0);
        latitude = coordinates.getDouble(1);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(longitude).put(latitude));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(longitude);
        parcel.writeDouble(latitude);
    }

    private NotificarePoint(Parcel parcel) {
        longitude = parcel.readDouble();
        latitude = parcel.readDouble();
    }

    public static final Creator<NotificarePoint> CREATOR = new Creator<NotificarePoint>() {
        @Override
        public NotificarePoint createFromParcel(Parcel parcel) {
            return new NotificarePoint(parcel);
        }

        @Override
        public NotificarePoint[] newArray(int size) {
            return new NotificarePoint[size];
        }
    };
}
