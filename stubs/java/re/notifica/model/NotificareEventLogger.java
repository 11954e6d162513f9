// Stand-in for the SDK's event logger: posts notification events for this device to the API server.
package re.notifica.model;

import java.util.Date;

import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.api.Request;
import re.notifica.util.ISODateFormatter;
import re.notifica.util.Log;

public class NotificareEventLogger {
    private static final String TAG = NotificareEventLogger.class.getSimpleName();

    public void logReceiveNotification(String notificationId) {
        log("re.notifica.event.notification.Receive", notificationId);
    }

    public void logOpenNotification(String notificationId) {
        log("re.notifica.event.notification.Open", notificationId);
    }

    public void logOpenNotificationInfluenced(String notificationId) {
        log("re.notifica.event.notification.Influenced", notificationId);
    }

    private void log(final String type, String notificationId) {
        Request.send("POST", "/event", Request.body("type", type, "notification", notificationId,
                "deviceID", Notificare.shared().getDeviceId(), "timestamp", ISODateFormatter.format(new Date())),
                new NotificareCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Log.d(TAG, "event logged: " + type);
                    }

                    @Override
                    public void onError(NotificareError error) {
                        Log.e(TAG, "event not logged: " + type, error);
                    }
                });
    }
}
