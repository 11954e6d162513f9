/*
 * Holds a beacon definition parsed from JSON or restored from a Parcel, and can also carry live
 * ranging data from an AltBeacon Beacon attached later through setBeaconData. The linked
 * notification and region may arrive as embedded objects or only as ids. Both forms are kept so
 * the id is always available, and populateNotification and populateRegion can attach the full
 * object later once its id matches. The getCurrent methods derive distance, RSSI and a proximity
 * class from the attached ranging data and return fixed sentinel values when there is none.
 * Equality and hashing use beaconId alone.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.altbeacon.beacon.Beacon;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.NotificareError;

public class NotificareBeacon implements Parcelable {

    private static String BEACON_ID_KEY = "beacon_id";
    private static String NAME_KEY = "name";
    private static String NOTIFICATION_KEY = "notification";
    private static String REGION_KEY = "region_id";
    private static String MAJOR_KEY = "major";
    private static String MINOR_KEY = "minor";
    private static String PROXIMITY_KEY = "proximity";
    private static String TIMEZONE_KEY = "timezone";
    private static String TRIGGERS_KEY = "triggers";
    private static String BATTERY_LEVEL_KEY = "battery_level";
    private static String PURPOSE_KEY = "purpose";
    private static String LOCATION_KEY = "location";
    private static String BEACON_DATA_KEY = "beacon_data";

    /**
     * Proximity classes returned by getCurrentProximity. They are separate from the proximity
     * string read from JSON.
     */
    public static int PROXIMITY_UNKNOWN = 0;
    public static int PROXIMITY_IMMEDIATE = 1;
    public static int PROXIMITY_NEAR = 2;
    public static int PROXIMITY_FAR = 3;

    /**
     * Distance thresholds compared with Beacon.getDistance(): below 0.2 is immediate, below 2.0 is
     * near, and anything else positive is far.
     */
    private static double PROXIMITY_NEAR_DISTANCE = 0.2;
    private static double PROXIMITY_FAR_DISTANCE = 2.0;

    private String beaconId;
    private String name;
    private String notificationId;
    private NotificareNotification notification;
    private String regionId;
    private NotificareRegion region;
    private int major;
    private int minor;
    private String proximity;
    private String timezone;
    /**
     * Boxed, but both constructors always set it, so writeToParcel can unbox it with putBoolean.
     */
    private Boolean triggers;
    private double batteryLevel;
    private String purpose;
    private NotificarePoint location;

    // Beacon data, set through setBeaconData()
    private Beacon beaconData;

    /**
     * "_id" and "name" are required. Each of notification and region is either an embedded object,
     * which is parsed and supplies the id, or a plain value read with optString, which gives an
     * empty string when the key is absent. "major" and "minor" are read with getInt, so a missing
     * or non-numeric value throws.
     */
    public NotificareBeacon(JSONObject json) throws JSONException {
        if (json.isNull("_id") || json.isNull("name")) {
            throw new JSONException("invalid beacon json value");
        }
        this.beaconId = json.getString("_id");
        this.name = json.getString("name");

        // Notification
        JSONObject notificationJSON = json.optJSONObject("notification");
        if (notificationJSON != null) {
            this.notification = new NotificareNotification(notificationJSON);
            this.notificationId = notification.getNotificationId();
        } else {
            this.notificationId = json.optString("notification");
        }

        // Region
        JSONObject regionJSON = json.optJSONObject("region");
        if (regionJSON != null) {
            this.region = new NotificareRegion(regionJSON);
            this.regionId = region.getRegionId();
        } else {
            this.regionId = json.optString("region");
        }
        this.major = json.getInt("major");
        this.minor = json.getInt("minor");

        // Proximity falls back to "immediate" and timezone to "UTC" when the key is missing or
        // null.
        if (!json.isNull("proximity")) {
            this.proximity = json.optString("proximity", "immediate");
        } else {
            this.proximity = "immediate";
        }
        if (!json.isNull("timezone")) {
            this.timezone = json.optString("timezone", "UTC");
        } else {
            this.timezone = "UTC";
        }

        // Triggers
        this.triggers = json.optBoolean("triggers", false);
        // optDouble gives NaN when "batteryLevel" is absent; toJSONObject then leaves it out.
        this.batteryLevel = json.optDouble("batteryLevel");

        if (!json.isNull("purpose")) {
            this.purpose = json.optString("purpose");
        }

        // Location
        JSONObject locationJSON = json.optJSONObject("location");
        // A malformed location object does not fail the whole beacon; it only leaves location
        // null.
        if (locationJSON != null) {
            try {
                this.location = new NotificarePoint(locationJSON);
            } catch (JSONException e) {
                this.location = null;
            }
        }
    }

    /**
     * The notification and region keys hold either a Parcelable or a String, depending on what
     * writeToParcel found. getParcelable returns null when the stored value is a String, and the
     * id is then read as a String from the same key.
     */
    public NotificareBeacon(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareBeacon.class.getClassLoader());

        this.beaconId = bundle.getString(BEACON_ID_KEY);
        this.name = bundle.getString(NAME_KEY);
        this.notification = bundle.getParcelable(NOTIFICATION_KEY);
        if (this.notification == null) {
            this.notificationId = bundle.getString(NOTIFICATION_KEY);
        } else {
            this.notificationId = this.notification.getNotificationId();
        }

        this.region = bundle.getParcelable(REGION_KEY);
        if (this.region == null) {
            this.regionId = bundle.getString(REGION_KEY);
        } else {
            this.regionId = this.region.getRegionId();
        }

        this.major = bundle.getInt(MAJOR_KEY);
        this.minor = bundle.getInt(MINOR_KEY);
        this.proximity = bundle.getString(PROXIMITY_KEY);
        this.timezone = bundle.getString(TIMEZONE_KEY);
        // getBoolean defaults to false when the key is absent.
        this.triggers = bundle.getBoolean(TRIGGERS_KEY);
        this.batteryLevel = bundle.getDouble(BATTERY_LEVEL_KEY);
        this.purpose = bundle.getString(PURPOSE_KEY);
        this.location = bundle.getParcelable(LOCATION_KEY);
        // Ranging data survives parceling, unlike the JSON form, which never includes it.
        this.beaconData = bundle.getParcelable(BEACON_DATA_KEY);
    }

    public String getBeaconId() {
        return beaconId;
    }

    public String getName() {
        return name;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public NotificareNotification getNotification() {
        return notification;
    }

    public String getRegionId() {
        return regionId;
    }

    public NotificareRegion getRegion() {
        return region;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getProximity() {
        return proximity;
    }

    public String getTimezone() {
        return timezone;
    }

    public Boolean getTriggers() {
        return triggers;
    }

    public double getBatteryLevel() {
        return batteryLevel;
    }

    public String getPurpose() {
        return purpose;
    }

    public NotificarePoint getLocation() {
        return location;
    }

    /**
     * Attaches the full notification only when its id equals the stored notificationId; otherwise
     * it throws and nothing changes.
     */
    public void populateNotification(NotificareNotification notification) throws NotificareError {
        if (!notification.getNotificationId().equals(this.notificationId)) {
            throw new NotificareError("incorrect notificationId");
        }
        this.notification = notification;
    }

    /**
     * Same id check as populateNotification, applied to the region.
     */
    public void populateRegion(NotificareRegion region) throws NotificareError {
        if (!region.getRegionId().equals(this.regionId)) {
            throw new NotificareError("incorrect regionId");
        }
        this.region = region;
    }

    public Beacon getBeaconData() {
        return beaconData;
    }

    public void setBeaconData(Beacon beaconData) {
        this.beaconData = beaconData;
    }

    /**
     * Returns -1 when no ranging data is attached, and getCurrentProximity reads that as unknown.
     */
    public double getCurrentDistance() {
        return getBeaconData() != null ? getBeaconData().getDistance() : -1;
    }

    public double getCurrentAccuracy() {
        // Like getCurrentDistance, returns -1 when no ranging data has been attached yet.
        return getBeaconData() != null ? getBeaconData().getDistance() : -1;
    }

    /**
     * Returns 0 when no ranging data is attached.
     */
    public int getCurrentRssi() {
        return getBeaconData() != null ? getBeaconData().getRssi() : 0;
    }

    /**
     * A distance of 0 or below, including the -1 sentinel, is unknown. Examples: 0.15 gives
     * IMMEDIATE, 1.0 gives NEAR, and 2.0 gives FAR because the check is a strict less-than.
     */
    public int getCurrentProximity() {
        if (getCurrentDistance() > 0) {
            if (getCurrentDistance() < PROXIMITY_NEAR_DISTANCE) {
                return PROXIMITY_IMMEDIATE;
            } else if (getCurrentDistance() < PROXIMITY_FAR_DISTANCE) {
                return PROXIMITY_NEAR;
            } else {
                return PROXIMITY_FAR;
            }
        } else {
            return PROXIMITY_UNKNOWN;
        }
    }

    /**
     * Writes the embedded notification or region object when loaded, else only its id, matching
     * what the JSON constructor accepts. A null purpose is dropped because put with null removes
     * the key.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("_id", getBeaconId());
        result.put("name", getName());

        // Notification
        if (getNotification() != null) {
            result.put("notification", getNotification().toJSONObject());
        } else {
            result.put("notification", getNotificationId());
        }

        // Region
        if (getRegion() != null) {
            result.put("region", getRegion().toJSONObject());
        } else {
            result.put("region", getRegionId());
        }

        result.put("major", getMajor());
        result.put("minor", getMinor());
        result.put("proximity", getProximity());
        result.put("timezone", getTimezone());
        result.put("triggers", getTriggers());
        // Double.compare treats NaN as equal to NaN, so this is false only for NaN. The guard is
        // needed because org.json put rejects NaN with a JSONException.
        if (Double.compare(Double.NaN, getBatteryLevel()) != 0) {
            result.put("batteryLevel", getBatteryLevel());
        }

        result.put("purpose", getPurpose());

        if (getLocation() != null) {
            result.put("location", getLocation().toJSONObject());
        }

        return result;
    }

    public static Creator<NotificareBeacon> CREATOR = new Creator<NotificareBeacon>() {
        @Override
        public NotificareBeacon[] newArray(int size) {
            return new NotificareBeacon[size];
        }

        @Override
        public NotificareBeacon createFromParcel(Parcel parcel) {
            return new NotificareBeacon(parcel);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The notification and region keys each carry either a Parcelable or a String. The Parcel
     * constructor tells them apart by trying getParcelable first.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(BEACON_ID_KEY, getBeaconId());
        bundle.putString(NAME_KEY, getName());

        // Notification
        if (getNotification() != null) {
            bundle.putParcelable(NOTIFICATION_KEY, getNotification());
        } else {
            bundle.putString(NOTIFICATION_KEY, getNotificationId());
        }

        // Region
        if (getRegion() != null) {
            bundle.putParcelable(REGION_KEY, getRegion());
        } else {
            bundle.putString(REGION_KEY, getRegionId());
        }

        bundle.putInt(MAJOR_KEY, getMajor());
        bundle.putInt(MINOR_KEY, getMinor());
        bundle.putString(PROXIMITY_KEY, getProximity());
        bundle.putString(TIMEZONE_KEY, getTimezone());
        bundle.putBoolean(TRIGGERS_KEY, getTriggers());
        bundle.putDouble(BATTERY_LEVEL_KEY, getBatteryLevel());

        bundle.putString(PURPOSE_KEY, getPurpose());

        bundle.putParcelable(LOCATION_KEY, getLocation());

        // Beacon data
        bundle.putParcelable(BEACON_DATA_KEY, beaconData);

        parcel.writeBundle(bundle);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Two instances with the same beaconId are equal whatever their other fields, and hashCode
     * uses the same field to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof NotificareBeacon && beaconId.equals(((NotificareBeacon) o).beaconId);
    }

    @Override
    public int hashCode() {
        return beaconId.hashCode();
    }
}
