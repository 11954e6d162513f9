// Stand-in for the SDK's pass model: built from the server's pass JSON, parcelled as that JSON plus its
// type and last-updated date. Passes are equal by serial number.
package re.notifica.passbook;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Passbook implements Parcelable {

    public enum PassbookType {
        BOARDING_PASS,
        COUPON,
        EVENT_TICKET,
        GENERIC,
        STORE_CARD
    }

    private final JSONObject originalPayload;
    private final String serialNumber;
    private final String passbook;
    private final String relevantDate;
    private final String expirationDate;
    private final boolean voided;
    private final Double maxDistance;
    private final String groupingIdentifier;
    private final String icon;
    private final Date date;
    private final List<PassbookLocation> locations = new ArrayList<>();
    private final List<PassbookBeacon> beacons = new ArrayList<>();
    private final List<PassbookField> headerFields;
    private final List<PassbookField> primaryFields;
    private final List<PassbookField> secondaryFields;
    private final List<PassbookField> auxiliaryFields;
    private final List<PassbookField> backFields;
    private final PassbookBarcode barcode;
    private PassbookType passbookType;
    private Date lastUpdated;

    public Passbook(JSONObject json) throws JSONException {
        originalPayload = json;
        serialNumber = json.getString("serialNumber");
        passbook = json.getString("passbook");
        relevantDate = json.optString("relevantDate", null);
        expirationDate = json.optString("expirationDate", null);
        voided = json.optBoolean("voided", false);
        maxDistance = json.has("maxDistance") ? json.getDouble("maxDistance") : null;
        groupingIdentifier = json.optString("groupingIdentifier", null);
        icon = json.optString("icon", null);
        try {
            date = PassbookUtils.parseDate(json.getString("date"));
        } catch (ParseException e) {
            throw new JSONException("invalid pass date: " + e.getMessage());
        }
        JSONArray a = json.optJSONArray("locations");
        for (int i = 0; a != null && i < a.length(); i++) {
            locations.add(new PassbookLocation(a.getJSONObject(i)));
        }
        a = json.optJSONArray("beacons");
        for (int i = 0; a != null && i < a.length(); i++) {
            beacons.add(new PassbookBeacon(a.getJSONObject(i)));
        }
        headerFields = fields(json, "headerFields");
        primaryFields = fields(json, "primaryFields");
        secondaryFields = fields(json, "secondaryFields");
        auxiliaryFields = fields(json, "auxiliaryFields");
        backFields = fields(json, "backFields");
        barcode = json.has("barcode") ? new PassbookBarcode(json.getJSONObject("barcode"), serialNumber) : null;
    }

    private static List<PassbookField> fields(JSONObject json, String key) throws JSONException {
        List<PassbookField> list = new ArrayList<>();
        JSONArray a = json.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(new PassbookField(a.getJSONObject(i)));
        }
        return list;
    }

    public JSONObject getOriginalPayload() { return originalPayload; }
    public String getSerialNumber() { return serialNumber; }
    public String getPassbook() { return passbook; }
    public String getRelevantDate() { return relevantDate; }
    public String getExpirationDate() { return expirationDate; }
    public boolean isVoided() { return voided; }
    public Double getMaxDistance() { return maxDistance; }
    public String getGroupingIdentifer() { return groupingIdentifier; }
    public String getIcon() { return icon; }
    public Date getDate() { return date; }
    public List<PassbookLocation> getLocations() { return locations; }
    public List<PassbookBeacon> getBeacons() { return beacons; }
    public List<PassbookField> getHeaderFields() { return headerFields; }
    public List<PassbookField> getPrimaryFields() { return primaryFields; }
    public List<PassbookField> getSecondaryFields() { return secondaryFields; }
    public List<PassbookField> getAuxiliaryFields() { return auxiliaryFields; }
    public List<PassbookField> getBackFields() { return backFields; }
    public PassbookBarcode getBarcode() { return barcode; }
    public PassbookType getPassbookType() { return passbookType; }
    public void setPassbookType(PassbookType passbookType) { this.passbookType = passbookType; }
    public Date getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(Date lastUpdated) { this.lastUpdated = lastUpdated; }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Passbook && serialNumber.equals(((Passbook) obj).serialNumber);
    }

    @Override
    public int hashCode() {
        return serialNumber.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalPayload.toString());
        dest.writeSerializable(passbookType);
        dest.writeSerializable(lastUpdated);
    }

    public static final Parcelable.Creator<Passbook> CREATOR = new Parcelable.Creator<Passbook>() {
        @Override
        public Passbook createFromParcel(Parcel source) {
            try {
                Passbook pass = new Passbook(new JSONObject(source.readString()));
                pass.passbookType = (PassbookType) source.readSerializable();
                pass.lastUpdated = (Date) source.readSerializable();
                return pass;
            } catch (JSONException e) {
                // the payload was parsed once already when the pass was written
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Passbook[] newArray(int size) {
            return new Passbook[size];
        }
    };
}
