/*
 * Holds a device registration record that moves between JSON, this object and a Parcel Bundle;
 * setters let callers edit it in place. The JSON constructor needs five identifying fields and
 * fills the rest with defaults: 0.0 for timeZoneOffset, NaN for unknown latitude and longitude,
 * and true for allowedUI. NaN coordinates are left out of both the JSON and the Bundle output, and
 * the Parcel constructor restores NaN when they are absent. lastActive travels as an ISO string
 * through ISODateFormatter in both forms, and a parse failure leaves it null.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.util.ISODateFormatter;

public class NotificareDevice implements Parcelable {

    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    private static String DEVICE_ID_KEY = "device_id";
    private static String USER_ID_KEY = "user_id";
    private static String USER_NAME_KEY = "user_name";
    private static String OS_VERSION_KEY = "os_version";
    private static String APP_VERSION_KEY = "app_version";
    private static String SDK_VERSION_KEY = "sdk_version";
    private static String DEVICE_STRING_KEY = "device_string";
    private static String TIME_ZONE_OFFSET_KEY = "time_zone_offset";
    private static String LATITUDE_KEY = "latitude";
    private static String LONGITUDE_KEY = "longitude";
    private static String COUNTRY_KEY = "country";
    private static String LAST_ACTIVE_KEY = "last_active";
    private static String ALLOWED_UI_KEY = "allowed_ui";

    private String deviceId;
    private String userId;
    private String userName;
    private String osVersion;
    private String appVersion;
    private String sdkVersion;
    private String deviceString;
    private double timeZoneOffset;
    private double latitude;
    private double longitude;
    private String country;
    private Date lastActive;
    private boolean allowedUI;

    /**
     * deviceID, osVersion, appVersion, sdkVersion and deviceString must be present and non-null,
     * or this throws. userID, userName and country are read only behind an isNull check, with null
     * as the optString default, so they stay null when absent.
     */
    public NotificareDevice(JSONObject json) throws JSONException {
        if (json.isNull("deviceID") || json.isNull("osVersion") || json.isNull("appVersion")
                || json.isNull("sdkVersion") || json.isNull("deviceString")) {
            throw new JSONException("invalid device json value");
        }
        this.deviceId = json.getString("deviceID");
        if (!json.isNull("userID")) {
            this.userId = json.optString("userID", null);
        }
        if (!json.isNull("userName")) {
            this.userName = json.optString("userName", null);
        }
        this.osVersion = json.getString("osVersion");
        this.appVersion = json.getString("appVersion");
        this.sdkVersion = json.getString("sdkVersion");
        this.deviceString = json.getString("deviceString");
        // A missing timeZoneOffset becomes 0.0, while missing coordinates become NaN through
        // optDouble. That lets an unknown position be told apart from 0,0.
        this.timeZoneOffset = json.optDouble("timeZoneOffset", 0.0);
        this.latitude = json.optDouble("latitude");
        this.longitude = json.optDouble("longitude");
        if (!json.isNull("country")) {
            this.country = json.optString("country", null);
        }
        // A lastActive value that ISODateFormatter cannot parse leaves the field null instead of
        // failing the whole device.
        try {
            this.lastActive = ISODateFormatter.parse(json.optString("lastActive"));
        } catch (ParseException e) {
            this.lastActive = null;
        }
        // allowedUI defaults to true when the key is absent.
        this.allowedUI = json.optBoolean("allowedUI", true);
    }

    /**
     * Latitude and longitude default to NaN because writeToParcel skips them when NaN. A parcel
     * written with an unknown position therefore reads back as unknown, not 0.0.
     */
    public NotificareDevice(Parcel parcel) {
        Bundle bundle = parcel.readBundle(NotificareDevice.class.getClassLoader());

        this.deviceId = bundle.getString(DEVICE_ID_KEY);
        this.userId = bundle.getString(USER_ID_KEY);
        this.userName = bundle.getString(USER_NAME_KEY);
        this.osVersion = bundle.getString(OS_VERSION_KEY);
        this.appVersion = bundle.getString(APP_VERSION_KEY);
        this.sdkVersion = bundle.getString(SDK_VERSION_KEY);
        this.deviceString = bundle.getString(DEVICE_STRING_KEY);
        this.timeZoneOffset = bundle.getDouble(TIME_ZONE_OFFSET_KEY);
        this.latitude = bundle.getDouble(LATITUDE_KEY, Double.NaN);
        this.longitude = bundle.getDouble(LONGITUDE_KEY, Double.NaN);
        this.country = bundle.getString(COUNTRY_KEY);
        // lastActive was parceled as an ISO string; when parsing throws a ParseException, the
        // field is null.
        try {
            this.lastActive = ISODateFormatter.parse(bundle.getString(LAST_ACTIVE_KEY));
        } catch (ParseException e) {
            this.lastActive = null;
        }
        this.allowedUI = bundle.getBoolean(ALLOWED_UI_KEY, true);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getDeviceString() {
        return deviceString;
    }

    public void setDeviceString(String deviceString) {
        this.deviceString = deviceString;
    }

    public double getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(double timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * NaN marks an unknown latitude, which toJSONObject and writeToParcel then leave out.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Date getLastActive() {
        return lastActive;
    }

    /**
     * A null date is left out of both the JSON and the parcel output.
     */
    public void setLastActive(Date lastActive) {
        this.lastActive = lastActive;
    }

    public boolean getAllowedUI() {
        return allowedUI;
    }

    public void setAllowedUI(boolean allowedUI) {
        this.allowedUI = allowedUI;
    }

    /**
     * Keys match the JSON constructor, so the output can be parsed again while the five required
     * fields are non-null. Null strings are dropped because put with null removes the key.
     * Latitude 52.1 is written, but NaN is skipped, since put rejects NaN and Double.compare(NaN,
     * NaN) is 0.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("deviceID", getDeviceId());
        result.put("userID", getUserId());
        result.put("userName", getUserName());
        result.put("osVersion", getOsVersion());
        result.put("appVersion", getAppVersion());
        result.put("sdkVersion", getSdkVersion());
        result.put("deviceString", getDeviceString());
        result.put("timeZoneOffset", getTimeZoneOffset());
        if (Double.compare(Double.NaN, getLatitude()) != 0) {
            result.put("latitude", getLatitude());
        }
        if (Double.compare(Double.NaN, getLongitude()) != 0) {
            result.put("longitude", getLongitude());
        }
        result.put("country", getCountry());
        if (getLastActive() != null) {
            result.put("lastActive", ISODateFormatter.format(getLastActive()));
        }
        result.put("allowedUI", getAllowedUI());
        return result;
    }

    public static Creator<NotificareDevice> CREATOR = new Creator<NotificareDevice>() {
        @Override
        public NotificareDevice[] newArray(int size) {
            return new NotificareDevice[size];
        }

        @Override
        public NotificareDevice createFromParcel(Parcel parcel) {
            return new NotificareDevice(parcel);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses the same Bundle keys the Parcel constructor reads; coordinates are skipped when NaN and
     * lastActive when null. flags is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_ID_KEY, getDeviceId());
        bundle.putString(USER_ID_KEY, getUserId());
        bundle.putString(USER_NAME_KEY, getUserName());
        bundle.putString(OS_VERSION_KEY, getOsVersion());
        bundle.putString(APP_VERSION_KEY, getAppVersion());
        bundle.putString(SDK_VERSION_KEY, getSdkVersion());
        bundle.putString(DEVICE_STRING_KEY, getDeviceString());
        bundle.putDouble(TIME_ZONE_OFFSET_KEY, getTimeZoneOffset());
        if (Double.compare(Double.NaN, getLatitude()) != 0) {
            bundle.putDouble(LATITUDE_KEY, getLatitude());
        }
        if (Double.compare(Double.NaN, getLongitude()) != 0) {
            bundle.putDouble(LONGITUDE_KEY, getLongitude());
        }
        bundle.putString(COUNTRY_KEY, getCountry());
        if (getLastActive() != null) {
            bundle.putString(LAST_ACTIVE_KEY, ISODateFormatter.format(getLastActive()));
        }
        bundle.putBoolean(ALLOWED_UI_KEY, getAllowedUI());
        parcel.writeBundle(bundle);
    }

    /**
     * Prints the device id, which can be null after setDeviceId(null).
     */
    @Override
    public String toString() {
        return getDeviceId();
    }
}
