package re.notifica.passbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;

import nl.evvevex.kvk.karaoke.AppHost;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.SdkHost;
import re.notifica.push.fcm.RegistrationService;
import re.notifica.server.PassRoutes;

/**
 * The host's part of the pass tests: the registration the app starts, run as the phone would; passes put
 * on the server, fetched and added to the wallet; what the phone reports (locations, regions); what the
 * app showed (tray, screen, relevance broadcasts).
 */
public class PassHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the registration service the app starts once ready; the device id the server registered. */
    public static String register() {
        Intent[] service = new Intent[1];
        AppHost.waitUntil(() -> (service[0] = shadowOf(app()).getNextStartedService()) != null);
        Robolectric.buildService(RegistrationService.class, service[0]).create().startCommand(0, 1);
        AppHost.waitUntil(() -> Notificare.shared().getDeviceId() != null);
        return Notificare.shared().getDeviceId();
    }

    public static String iso(long fromNowMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + fromNowMillis));
    }

    /** Puts a copy of the server's pass under a new serial, with the changes (null drops a key). */
    public static String copy(String serial, JSONObject changes) throws Exception {
        JSONObject pass = PassRoutes.getPass(serial);
        String copy = UUID.randomUUID().toString();
        pass.put("serialNumber", copy);
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (changes.isNull(key)) {
                pass.remove(key);
            } else {
                pass.put(key, changes.get(key));
            }
        }
        PassRoutes.putPass(pass);
        return copy;
    }

    /** Calls the manager and waits for its answer; an error fails the test. */
    public static <T> T await(Consumer<NotificareCallback<T>> call) {
        List<T> result = new ArrayList<>();
        call.accept(new NotificareCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result.add(value);
            }

            @Override
            public void onError(NotificareError error) {
                throw new AssertionError(error);
            }
        });
        AppHost.waitUntil(() -> !result.isEmpty());
        return result.get(0);
    }

    /** Fetches the pass from the server and adds it to the wallet. */
    public static Passbook add(String serial) {
        Passbook pass = await(cb -> Notificare.shared().getPassbookManager().fetchPassbook(serial, cb));
        PassHost.<Boolean>await(cb -> Notificare.shared().getPassbookManager().addPass(pass, cb));
        return pass;
    }

    /** The geofence enter event the location services send the app's receiver for a region. */
    public static void enterRegion(String regionId, double latitude, double longitude) {
        SdkHost.crossFence(Geofence.GEOFENCE_TRANSITION_ENTER, new Geofence.Builder().setRequestId(regionId)
                .setCircularRegion(latitude, longitude, 1000).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
    }

    /** The last relevance the manager reported for the pass: true started, false ended, null none. */
    public static Boolean relevance(String serial) {
        Boolean last = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("re.notifica.intent.action.PassbookRelevance".equals(intent.getAction())
                    && serial.equals(((Passbook) intent.getParcelableExtra("re.notifica.intent.extra.Passbook")).getSerialNumber())) {
                last = intent.getBooleanExtra("re.notifica.intent.extra.PassbookRelevance", false);
            }
        }
        return last;
    }

    /** The tray notification with the tag, or null. */
    public static Notification tray(String tag) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, 0);
    }

    public static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The options menu in the activity's action bar. */
    public static Menu menu(Activity activity) {
        return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts the activity shows, in order, one per line. */
    public static String screen(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.findViewById(android.R.id.content), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.isShown() && view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
