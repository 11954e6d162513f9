/*
 * Turns a barcode JSON object into a format enum, message, encoding and alt-text settings, and
 * carries them across processes as a Parcelable. The JSON constructor decides how alt text works:
 * a boolean altText shows the message, and a string altText supplies its own caption. getAltText
 * resolves these in that order. writeToParcel and the Parcel constructor share fixed Bundle keys,
 * so they must change together.
 */
package re.notifica.passbook;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PassbookBarcode implements Parcelable {

    private final static String KEY_ALT_TEXT = "altText";
    private final static String KEY_FORMAT = "format";
    private final static String KEY_MESSAGE = "message";
    private final static String KEY_MESSAGE_ENCODING = "messageEncoding";
    private final static String KEY_SPECIFIC_ALT_TEXT = "specificAltText";

    public enum Format {
        PKBarcodeFormatQR,
        PKBarcodeFormatPDF417,
        PKBarcodeFormatAztec,
        PKBarcodeFormatCode128
    }

    /**
     * format must name a Format constant exactly, or valueOf throws IllegalArgumentException.
     * messageEncoding is required. A missing message falls back to barcodeValue.
     */
    public PassbookBarcode(JSONObject payload, String barcodeValue) throws JSONException {
        format = PassbookBarcode.Format.valueOf(payload.getString(KEY_FORMAT));
        message = payload.optString(KEY_MESSAGE, barcodeValue);
        messageEncoding = payload.getString(KEY_MESSAGE_ENCODING);

        // The local flag shadows the field and only records whether altText parsed as a boolean.
        // For example, altText true gives hasAltText true and no specific text. altText "Gate 5"
        // fails getBoolean, so specificAltText becomes "Gate 5" and hasAltText is true. A missing
        // altText leaves specificAltText null and hasAltText false.
        boolean hasAltText = true;
        try {
            this.hasAltText = payload.getBoolean(KEY_ALT_TEXT);
        } catch (JSONException e) {
            hasAltText = false;
        }

        if (!hasAltText) {
            specificAltText = payload.optString(KEY_ALT_TEXT, null);
            this.hasAltText = specificAltText != null;
        }
    }

    private Format format;
    public Format getFormat() { return format; }

    private String message;
    public String getMessage() { return message; }

    private String messageEncoding;
    public String getMessageEncoding() { return messageEncoding; }

    private boolean hasAltText;
    public boolean hasAltText() { return hasAltText; }

    private String specificAltText;
    public String getSpecificAltText() { return specificAltText; }

    /**
     * Returns null when altText was absent, so callers must handle a barcode with no caption.
     */
    public String getAltText() {

        if (specificAltText != null) {
            return getSpecificAltText();
        } else if (hasAltText) {
            return getMessage();
        } else {
            return null;
        }
    }

    /**
     * Reads the Bundle written by writeToParcel, so the keys here must match it.
     */
    public PassbookBarcode(Parcel source) {
        final Bundle input = source.readBundle(PassbookBarcode.class.getClassLoader());

        format = (Format) input.getSerializable("format");
        message = input.getString("message");
        messageEncoding = input.getString("messageEncoding");
        hasAltText = input.getBoolean("altText");
        specificAltText = input.getString("specificAltText");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final Bundle output = new Bundle();
        output.putBoolean("altText", hasAltText());
        output.putString("specificAltText", getSpecificAltText());
        output.putSerializable("format", getFormat());
        output.putString("message", getMessage());
        output.putString("messageEncoding", getMessageEncoding());

        dest.writeBundle(output);
    }

    public static Parcelable.Creator<PassbookBarcode> CREATOR = new Parcelable.Creator<PassbookBarcode>() {
        @Override
        public PassbookBarcode[] newArray(int size) {
            return new PassbookBarcode[size];
        }

        @Override
        public PassbookBarcode createFromParcel(Parcel source) {
            return new PassbookBarcode(source);
        }
    };
}
