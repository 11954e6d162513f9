package re.notifica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.evvevex.kvk.karaoke.AppHost;
import nl.evvevex.kvk.karaoke.helper.KaraokeIntentReceiver;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import re.notifica.push.fcm.PushService;
import re.notifica.server.NotificareServer;

/**
 * The host's part for the SDK's tests: Android running the services the app starts, the push
 * service delivering a push, and broadcasts to the manifest's receiver.
 */
public class SdkHost {
    public static NotificareServer server() {
        return AppHost.notificareServer;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the services the app asked to start (Robolectric only records the requests). */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the launched app get ready and register; returns the device id once the server has it. */
    public static String register(String previous) {
        AppHost.waitUntil(() -> {
            runStartedServices();
            String id = Notificare.shared().getDeviceId();
            return id != null && !id.equals(previous) && server().devices.containsKey(id);
        });
        return Notificare.shared().getDeviceId();
    }

    /** The server sends the notification to this device: its push reaches the app's PushService. */
    public static String push(JSONObject notification) throws Exception {
        Map<String, String> data = server().push(Notificare.shared().getDeviceId(), notification);
        deliver(data);
        return data.get("id");
    }

    public static void deliver(Map<String, String> data) {
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage("push", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the server stored an entry with these string values (key, value, key, value, ...). */
    public static boolean stored(List<JSONObject> entries, String... pairs) {
        for (JSONObject entry : entries.toArray(new JSONObject[0])) {
            boolean all = true;
            for (int i = 0; i < pairs.length; i += 2) {
                all &= pairs[i + 1].equals(entry.optString(pairs[i]));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** The notification the tray shows under the tag, once it is there. */
    public static Notification tray(String tag) {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        AppHost.waitUntil(() -> shadowOf(nm).getNotification(tag, 0) != null);
        return shadowOf(nm).getNotification(tag, 0);
    }

    /** The user taps (or dismisses) what the pending intent stands for. */
    public static void send(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The location update the location services send the app's receiver. */
    public static void moveTo(double latitude, double longitude) {
        broadcast(new Intent("re.notifica.intent.action.LocationUpdated").putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location(latitude, longitude)))));
    }

    /** The geofence transition the location services send the app's receiver for a fence. */
    public static void crossFence(int transition, Geofence fence) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>(Collections.singletonList(parcel.marshall()));
        parcel.recycle();
        broadcast(new Intent("re.notifica.intent.action.GeofenceTransition")
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences));
    }

    /** Sends the broadcast to the manifest's receiver, as the system would. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent.setClass(app(), KaraokeIntentReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
