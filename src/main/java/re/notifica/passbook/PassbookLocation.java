/*
 * Parses a location entry from JSON into a required latitude and longitude, an optional altitude
 * and relevant text, and passes it between components as a Parcelable Bundle. Missing or empty
 * relevant text is replaced on read by the text from Notificare.shared(). writeToParcel stores the
 * resolved text, not the raw field.
 */
package re.notifica.passbook;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;

public class PassbookLocation implements Parcelable {

    private final static String TAG = PassbookLocation.class.getSimpleName();

    private final static String KEY_ALTITUDE = "altitude";
    private final static String KEY_LATITUDE = "latitude";
    private final static String KEY_LONGITUDE = "longitude";
    private final static String KEY_RELEVANT_TEXT = "relevantText";

    /**
     * latitude and longitude are required, so a missing one throws JSONException. altitude stays
     * null when absent, and relevantText becomes an empty string.
     */
    public PassbookLocation(JSONObject payload) throws JSONException {
        if (payload.has(KEY_ALTITUDE)) {
            altitude = payload.getDouble(KEY_ALTITUDE);
        }

        latitude = payload.getDouble(KEY_LATITUDE);
        longitude = payload.getDouble(KEY_LONGITUDE);
        relevantText = payload.optString(KEY_RELEVANT_TEXT);
    }

    /**
     * Boxed so that an absent altitude (null) differs from an altitude of 0.
     */
    private Double altitude;
    public Double getAltitude() { return altitude; }

    private double latitude;
    public double getLatitude() { return latitude; }

    private double longitude;
    public  double getLongitude() { return longitude; }

    private String relevantText;
    public String getRelevantText() {
        return (relevantText != null && !relevantText.isEmpty()) ? relevantText : Notificare.shared().getRelevanceText();
    }

    public PassbookLocation(Parcel source) {
        final Bundle input = source.readBundle(PassbookLocation.class.getClassLoader());

        // The key is present only when writeToParcel had a non-null altitude, so altitude stays
        // null otherwise.
        if (input.containsKey("altitude")) {
            altitude = input.getDouble("altitude");
        }

        latitude = input.getDouble("latitude");
        longitude = input.getDouble("longitude");
        relevantText = input.getString("relevantText");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final Bundle output = new Bundle();
        if (getAltitude() != null) output.putDouble("altitude", getAltitude());
        output.putDouble("latitude", getLatitude());
        output.putDouble("longitude", getLongitude());
        output.putString("relevantText", getRelevantText());

        dest.writeBundle(output);
    }

    public static Parcelable.Creator<PassbookLocation> CREATOR = new Parcelable.Creator<PassbookLocation>() {
        @Override
        public PassbookLocation[] newArray(int size) {
            return new PassbookLocation[size];
        }

        @Override
        public PassbookLocation createFromParcel(Parcel source) {
            return new PassbookLocation(source);
        }
    };
}
