// Stand-in for the SDK's notification: id, type, texts, content, actions and attachments, read from and
// written back to the API's JSON; parcelled as that JSON.
package re.notifica.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import re.notifica.util.ISODateFormatter;

public class NotificareNotification implements Parcelable {
    public static final String TYPE_NONE = "re.notifica.notification.None";
    public static final String TYPE_ALERT = "re.notifica.notification.Alert";
    public static final String TYPE_URL_SCHEME = "re.notifica.notification.URLScheme";
    public static final String TYPE_PASSBOOK = "re.notifica.notification.Passbook";
    private static final List<String> KNOWN_TYPES = Arrays.asList(TYPE_NONE, TYPE_ALERT, TYPE_URL_SCHEME, TYPE_PASSBOOK);

    private final String notificationId;
    private final String type;
    private final Date time;
    private final String title;
    private final String subtitle;
    private final String message;
    private final boolean push;
    private final String actionCategory;
    private final List<NotificareContent> content = new ArrayList<>();
    private final ArrayList<NotificareAction> actions = new ArrayList<>();
    private final List<NotificareAttachment> attachments = new ArrayList<>();

    public NotificareNotification(JSONObject json) throws JSONException {
        notificationId = json.getString("_id");
        type = json.optString("type", TYPE_NONE);
        try {
            time = json.isNull("time") ? null : ISODateFormatter.parse(json.getString("time"));
        } catch (ParseException e) {
            throw new JSONException("invalid time " + json.opt("time"));
        }
        title = json.isNull("title") ? null : json.getString("title");
        subtitle = json.isNull("subtitle") ? null : json.getString("subtitle");
        message = json.isNull("message") ? null : json.getString("message");
        push = json.optBoolean("push", true);
        actionCategory = json.isNull("actionCategory") ? null : json.getString("actionCategory");
        JSONArray array = json.optJSONArray("content");
        for (int i = 0; array != null && i < array.length(); i++) {
            content.add(new NotificareContent(array.getJSONObject(i)));
        }
        array = json.optJSONArray("actions");
        for (int i = 0; array != null && i < array.length(); i++) {
            actions.add(new NotificareAction(array.getJSONObject(i)));
        }
        array = json.optJSONArray("attachments");
        for (int i = 0; array != null && i < array.length(); i++) {
            attachments.add(new NotificareAttachment(array.getJSONObject(i)));
        }
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getType() {
        return type;
    }

    public boolean hasKnownType() {
        return KNOWN_TYPES.contains(type);
    }

    public Date getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getMessage() {
        return message;
    }

    public boolean getPush() {
        return push;
    }

    public String getActionCategory() {
        return actionCategory;
    }

    public List<NotificareContent> getContent() {
        return content;
    }

    public List<NotificareContent> getContent(String contentType) {
        List<NotificareContent> result = new ArrayList<>();
        for (NotificareContent item : content) {
            if (item.getType().equals(contentType)) {
                result.add(item);
            }
        }
        return result;
    }

    public ArrayList<NotificareAction> getActions() {
        return actions;
    }

    public List<NotificareAttachment> getAttachments() {
        return attachments;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONArray contentJSON = new JSONArray();
        for (NotificareContent item : content) {
            contentJSON.put(item.toJSONObject());
        }
        JSONArray actionsJSON = new JSONArray();
        for (NotificareAction action : actions) {
            actionsJSON.put(action.toJSONObject());
        }
        JSONArray attachmentsJSON = new JSONArray();
        for (NotificareAttachment attachment : attachments) {
            attachmentsJSON.put(attachment.toJSONObject());
        }
        return new JSONObject().put("_id", notificationId).put("type", type)
                .put("time", time != null ? ISODateFormatter.format(time) : null)
                .put("title", title).put("subtitle", subtitle).put("message", message).put("push", push)
                .put("actionCategory", actionCategory).put("content", contentJSON).put("actions", actionsJSON)
                .put("attachments", attachmentsJSON);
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

    public static final Creator<NotificareNotification> CREATOR = new Creator<NotificareNotification>() {
        @Override
        public NotificareNotification createFromParcel(Parcel parcel) {
            try {
                return new NotificareNotification(new JSONObject(parcel.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public NotificareNotification[] newArray(int size) {
            return new NotificareNotification[size];
        }
    };
}
