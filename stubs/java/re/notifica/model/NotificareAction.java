// Stand-in for the SDK's notification action: type, label, target and whether it wants the camera or a typed reply.
package re.notifica.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareAction implements Parcelable {
    public static final String ACTION_TYPE_CALLBACK = "re.notifica.action.Callback";

    private final String type;
    private final String label;
    private final String target;
    private final boolean camera;
    private final boolean keyboard;

    public NotificareAction(JSONObject json) throws JSONException {
        type = json.getString("type");
        label = json.getString("label");
        target = json.isNull("target") ? null : json.getString("target");
        camera = json.optBoolean("camera");
        keyboard = json.optBoolean("keyboard");
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getTarget() {
        return target;
    }

    public boolean getCamera() {
        return camera;
    }

    public boolean getKeyboard() {
        return keyboard;
    }

    /**
     * The app's string resource named like the label, else the label itself.
     */
    public CharSequence getLocalizedLabel(Context context) {
        int id = context.getResources().getIdentifier(label, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : label;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("type", type).put("label", label).put("target", target)
                .put("camera", camera).put("keyboard", keyboard);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        try {
            parcel.writeString(toJSONObject().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<NotificareAction> CREATOR = new Creator<NotificareAction>() {
        @Override
        public NotificareAction createFromParcel(Parcel parcel) {
            try {
                return new NotificareAction(new JSONObject(parcel.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public NotificareAction[] newArray(int size) {
            return new NotificareAction[size];
        }
    };
}
