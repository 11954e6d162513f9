/*
 * Holds an NFC entry parsed from JSON: a required message and an optional encryption public key.
 * It carries both through a Parcel inside a Bundle, under the same keys the JSON uses.
 */
package re.notifica.passbook;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PassbookNFC implements Parcelable {

    private final static String KEY_MESSAGE = "message";
    private final static String KEY_ENCRYPTION_PUBLIC_KEY = "encryptionPublicKey";

    /**
     * A missing message throws JSONException. A missing public key becomes an empty string rather
     * than null, and that empty string survives parceling.
     */
    public PassbookNFC(JSONObject payload) throws JSONException {
        message = payload.getString(KEY_MESSAGE);
        encryptionPublicKey = payload.optString(KEY_ENCRYPTION_PUBLIC_KEY);
    }

    private String message;
    public String getMessage() { return message; }

    private String encryptionPublicKey;
    public String getEncryptionPublicKey() { return encryptionPublicKey; }

    /**
     * Reads back the Bundle written by writeToParcel. Renaming a key on only one side would leave
     * that field null.
     */
    public PassbookNFC(Parcel source) {
        final Bundle input = source.readBundle(PassbookNFC.class.getClassLoader());

        message = input.getString("message");
        encryptionPublicKey  = input.getString("encryptionPublicKey");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final Bundle output = new Bundle();
        output.putString("message", getMessage());
        output.putString("encryptionPublicKey", getEncryptionPublicKey());

        dest.writeBundle(output);
    }

    public static Parcelable.Creator<PassbookNFC> CREATOR = new Parcelable.Creator<PassbookNFC>() {
        @Override
        public PassbookNFC[] newArray(int size) {
            return new PassbookNFC[size];
        }

        @Override
        public PassbookNFC createFromParcel(Parcel source) {
            return new PassbookNFC(source);
        }
    };
}
