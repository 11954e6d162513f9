/*
 * Parses a beacon entry from JSON into optional major and minor numbers, a required proximity UUID
 * and relevant text, and carries it through a Parcel as a Bundle. Missing relevant text is
 * replaced at read time by the app-wide text from Notificare.shared(). writeToParcel stores that
 * resolved text, so a parceled copy keeps the fallback even if the shared value later changes.
 */
package re.notifica.passbook;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;

public class PassbookBeacon implements Parcelable {

    private final static String KEY_MAJOR = "major";
    private final static String KEY_MINOR = "minor";
    private final static String KEY_PROXIMITY_UUID = "proximityUUID";
    private final static String KEY_RELEVANT_TEXT = "relevantText";

    /**
     * major and minor stay null when absent. The cast keeps the low 16 bits, so 65535 is stored as
     * -1. proximityUUID is required, and relevantText becomes an empty string when missing.
     */
    public PassbookBeacon(JSONObject payload) throws JSONException {
        if (payload.has(KEY_MAJOR)) {
            major = (short) payload.getInt(KEY_MAJOR);
        }

        if (payload.has(KEY_MINOR)) {
            minor = (short) payload.getInt(KEY_MINOR);
        }

        proximityUUID = payload.getString(KEY_PROXIMITY_UUID);
        relevantText = payload.optString(KEY_RELEVANT_TEXT);
    }

    private Short major;
    public Short getMajor() { return major; }

    private Short minor;
    public Short getMinor() { return minor; }

    private String proximityUUID;
    public String getProximityUUID() { return proximityUUID; }

    private String relevantText;
    public String getRelevantText() {
        return (relevantText != null && !relevantText.isEmpty()) ? relevantText : Notificare.shared().getRelevanceText();
    }

    public PassbookBeacon(Parcel source) {
        final Bundle input = source.readBundle(PassbookBeacon.class.getClassLoader());

        // containsKey keeps major and minor null when they were not written, matching the null
        // checks in writeToParcel.
        if (input.containsKey("major")) {
            major = input.getShort("major");
        }

        if (input.containsKey("minor")) {
            minor = input.getShort("minor");
        }

        proximityUUID = input.getString("proximityUUID");
        relevantText = input.getString("relevantText");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final Bundle output = new Bundle();
        if (getMajor() != null) output.putShort("major", getMajor());
        if (getMinor() != null) output.putShort("minor", getMinor());
        output.putString("proximityUUID", getProximityUUID());
        output.putString("relevantText", getRelevantText());

        dest.writeBundle(output);
    }

    public static Parcelable.Creator<PassbookBeacon> CREATOR = new Parcelable.Creator<PassbookBeacon>() {
        @Override
        public PassbookBeacon[] newArray(int size) {
            return new PassbookBeacon[size];
        }

        @Override
        public PassbookBeacon createFromParcel(Parcel source) {
            return new PassbookBeacon(source);
        }
    };
}
