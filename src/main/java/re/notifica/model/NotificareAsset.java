/*
 * Holds one downloadable asset, built from a JSON object or restored from an Android Parcel and
 * written back to either form. The JSON constructor needs a title and reads optional description
 * and key, plus a nested "button" object and a nested "metaData" object; toJSONObject writes the
 * same nested layout, so its output can be parsed again. The Parcel form stores the fields flat in
 * a Bundle under the private key constants, so writeToParcel and the Parcel constructor must use
 * the same keys. getUrl builds a file address from the key and the push API base URL of the shared
 * Notificare instance.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;

public class NotificareAsset implements Parcelable {

    /**
     * Bundle keys for parceling only; they are separate from the JSON field names. writeToParcel
     * and the Parcel constructor both read them, so a change here must hold for both.
     */
    private static String TITLE_KEY = "title";
    private static String DESCRIPTION_KEY = "description";
    private static String KEY_KEY = "key";
    private static String BUTTON_LABEL_KEY = "buttonLabel";
    private static String BUTTON_ACTION_KEY = "buttonAction";
    private static String CONTENT_TYPE_KEY = "contentType";
    private static String CONTENT_LENGTH_KEY = "contentLength";
    private static String ORIGINAL_FILE_NAME_KEY = "originalFileName";

    private String title;
    private String description;
    private String key;
    private String buttonLabel;
    private String buttonAction;
    private String contentType;
    private int contentLength;
    private String originalFileName;

    /**
     * isNull is true for a missing key as well as for JSON null, so either case throws. Optional
     * fields are read only behind an isNull check, so an absent or null value leaves the field
     * null instead of taking optString's default.
     */
    public NotificareAsset(JSONObject json) throws JSONException {
        if (json.isNull("title")) {
            throw new JSONException("invalid asset json value");
        }

        this.title = json.getString("title");
        if (!json.isNull("description")) {
            this.description = json.optString("description");
        }
        if (!json.isNull("key")) {
            this.key = json.optString("key");
        }

        JSONObject button = json.optJSONObject("button");
        if (button != null) {
            if (!button.isNull("label")) {
                this.buttonLabel = button.optString("label");
            }
            if (!button.isNull("action")) {
                this.buttonAction = button.optString("action");
            }
        }

        // Without a "metaData" object, contentType and originalFileName stay null and
        // contentLength stays 0.
        JSONObject metaData = json.optJSONObject("metaData");
        if (metaData != null) {
            if (!metaData.isNull("contentType")) {
                this.contentType = metaData.optString("contentType");
            }
            // optInt gives 0 when the key is missing or not numeric, so 0 also means unknown
            // length.
            this.contentLength = metaData.optInt("contentLength");
            if (!metaData.isNull("originalFileName")) {
                this.originalFileName = metaData.optString("originalFileName");
            }
        }
    }

    protected NotificareAsset(Parcel parcel) {
        // A key missing from the Bundle reads back as null, or 0 for contentLength, which matches
        // a field that was null or 0 when written.
        Bundle bundle = parcel.readBundle(NotificareAsset.class.getClassLoader());
        this.title = bundle.getString(TITLE_KEY);
        this.description = bundle.getString(DESCRIPTION_KEY);
        this.key = bundle.getString(KEY_KEY);
        this.buttonLabel = bundle.getString(BUTTON_LABEL_KEY);
        this.buttonAction = bundle.getString(BUTTON_ACTION_KEY);
        this.contentType = bundle.getString(CONTENT_TYPE_KEY);
        this.contentLength = bundle.getInt(CONTENT_LENGTH_KEY);
        this.originalFileName = bundle.getString(ORIGINAL_FILE_NAME_KEY);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public String getButtonAction() {
        return buttonAction;
    }

    public String getContentType() {
        return contentType;
    }

    public int getContentLength() {
        return contentLength;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    /**
     * Returns an {@link URL} object containing the asset file location.
     *
     * @return An {@link URL} object with the file location.
     */
    public URL getUrl() {
        // Returns null when the key is null or empty, or when the joined string is not a valid
        // URL. The key is appended unencoded: key "abc" gives the base URL followed by
        // "/asset/file/abc".
        URL url = null;
        if (key != null && !key.isEmpty()) {
            try {
                url = new URL(Notificare.shared().getPushApiBaseUrl() + "/asset/file/" + key);
            } catch (MalformedURLException e) {
            }
        }
        return url;
    }

    /**
     * org.json put with a null value removes the key, so a null description or key is left out
     * rather than written as null. The "button" object is always written, even when empty, and
     * contentLength is always written, as 0 when unknown.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("title", getTitle());
        result.put("description", getDescription());
        result.put("key", getKey());

        JSONObject button = new JSONObject();
        button.putOpt("label", getButtonLabel());
        button.putOpt("action", getButtonAction());
        result.putOpt("button", button);

        JSONObject metaData = new JSONObject();
        metaData.putOpt("contentLength", getContentLength());
        metaData.putOpt("contentType", getContentType());
        metaData.putOpt("originalFileName", getOriginalFileName());
        result.put("metaData", metaData);

        return result;
    }

    /**
     * Android finds this public static CREATOR field by reflection to rebuild instances from a
     * Parcel.
     */
    public static final Creator<NotificareAsset> CREATOR = new Creator<NotificareAsset>() {
        @Override
        public NotificareAsset createFromParcel(Parcel in) {
            return new NotificareAsset(in);
        }

        @Override
        public NotificareAsset[] newArray(int size) {
            return new NotificareAsset[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The whole state goes into one Bundle under the same keys the Parcel constructor reads; flags
     * are not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(TITLE_KEY, getTitle());
        bundle.putString(DESCRIPTION_KEY, getDescription());
        bundle.putString(KEY_KEY, getKey());
        bundle.putString(BUTTON_LABEL_KEY, getButtonLabel());
        bundle.putString(BUTTON_ACTION_KEY, getButtonAction());
        bundle.putString(CONTENT_TYPE_KEY, getContentType());
        bundle.putInt(CONTENT_LENGTH_KEY, getContentLength());
        bundle.putString(ORIGINAL_FILE_NAME_KEY, getOriginalFileName());
        parcel.writeBundle(bundle);
    }
}
