// Stand-in for the SDK's callback action handler: sends the chosen action of a notification, with the
// reply text typed for it, to the API server as this device's reply.
package re.notifica.action;

import android.app.Activity;

import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.api.Request;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;

public class Callback {
    private final NotificareNotification notification;
    private final NotificareAction action;
    private CharSequence replyText;

    public Callback(Activity activity, NotificareNotification notification, NotificareAction action) {
        this.notification = notification;
        this.action = action;
    }

    public void setReplyText(CharSequence replyText) {
        this.replyText = replyText;
    }

    public void handleAction(final NotificareCallback<NotificarePendingResult> callback) {
        JSONObject data = Request.body("target", action.getTarget(), "message", replyText != null ? replyText.toString() : null);
        Request.send("POST", "/reply", Request.body("notification", notification.getNotificationId(),
                "deviceID", Notificare.shared().getDeviceId(), "label", action.getLabel(), "data", data),
                new NotificareCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        callback.onSuccess(new NotificarePendingResult());
                    }

                    @Override
                    public void onError(NotificareError error) {
                        callback.onError(error);
                    }
                });
    }
}
