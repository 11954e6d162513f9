/*
 * Tests the default receiver's reactions: a typed reply on a callback button, opening a URL
 * notification in a browser, opening the notification screen and deleting the entry, location
 * fixes with geofence and beacon transitions, and the services error and custom action broadcasts
 * that start the launcher. event() and trigger() check what the shared test server stored for this
 * device; servers start once and a device registers before each test.
 */
package re.notifica.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;

import java.util.Map;

import nl.evvevex.kvk.karaoke.AppHost;
import nl.evvevex.kvk.karaoke.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import re.notifica.Notificare;
import re.notifica.SdkHost;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareNotification;
import re.notifica.server.NotificareServer;
import re.notifica.ui.NotificationActivity;

@RunWith(RobolectricTestRunner.class)
public class DefaultIntentReceiverTest {
    /**
     * A field initializer, so each test instance reads the server from SdkHost.
     */
    private final NotificareServer server = SdkHost.server();
    private String device;

    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServers();
    }

    @Before
    public void register() {
        device = SdkHost.register(null);
    }

    /**
     * Whether the server stored a notification event of this type for the notification and this
     * device.
     */
    private boolean event(String type, String id) {
        return SdkHost.stored(server.events, "type", "re.notifica.event.notification." + type, "notification", id, "deviceID", device);
    }

    /** A callback action with a typed reply reaches the server and marks the item read; the tray notification stays. */
    @Test
    public void callbackReplyReachesServer() throws Exception {
        JSONArray actions = new JSONArray();
        for (String label : new String[]{"Leuk", "Reageer", "Deel"}) {
            actions.put(new JSONObject().put("type", "re.notifica.action.Callback").put("label", label).put("keyboard", label.equals("Reageer")));
        }
        Map<String, String> data = server.push(device, new JSONObject().put("type", NotificareNotification.TYPE_ALERT)
                .put("message", "Wat vind je ervan?").put("actionCategory", "re.notifica.category.Reply").put("actions", actions));
        SdkHost.deliver(data);
        String id = data.get("id");
        // The second button is "Reageer", the only action with keyboard set.
        Notification.Action reply = SdkHost.tray(id).actions[1];

        Intent typed = new Intent();
        Bundle text = new Bundle();
        // The typed text is keyed by the remote input's result key, as the system would store it.
        text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Mooi!");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        // Sending with the filled intent merges the reply into the action's intent.
        reply.actionIntent.send(SdkHost.app(), 0, typed);
        // A reply counts as both an open and an influenced open.
        AppHost.waitUntil(() -> event("Open", id) && event("Influenced", id));

        assertTrue(SdkHost.stored(server.replies, "notification", id, "deviceID", device, "label", "Reageer"));
        assertEquals("Mooi!", server.replies.get(server.replies.size() - 1).getJSONObject("data").getString("message"));
        assertTrue(Notificare.shared().getInboxManager().getItem(data.get("inbox_item_id")).getStatus());
        assertEquals(0, Notificare.shared().getInboxManager().getUnreadCount());
        // The server's inbox item for the device is marked opened too.
        assertTrue(server.inboxes.get(device).get(0).getBoolean("opened"));
        // The tray entry is still present after the reply.
        assertNotNull(shadowOf(SdkHost.app().getSystemService(NotificationManager.class)).getNotification(id, 0));
    }

    /** A URL-scheme notification opens its URL in the app the host has for it. */
    @Test
    public void urlNotificationOpensUrl() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(SdkHost.app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(SdkHost.app().getPackageManager()).addIntentFilterForActivity(browser, filter);

        // A copy of the server's website notification with an id unique to this device.
        String id = SdkHost.push(new JSONObject(server.notifications.get("website").toString()).put("_id", "website-" + device));
        SdkHost.send(SdkHost.tray(id).contentIntent);

        Intent opened = shadowOf(SdkHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://www.kinderenvoorkinderen.nl/"), opened.getData());
        AppHost.waitUntil(() -> event("Open", id));
        // Opening the URL marks the inbox item read.
        assertEquals(0, Notificare.shared().getInboxManager().getUnreadCount());
    }

    /** Otherwise the notification screen shows it and logs the open; deleting it reaches onNotificationDeleted. */
    @Test
    public void notificationScreenShowsIt() throws Exception {
        String id = SdkHost.push(new JSONObject().put("type", NotificareNotification.TYPE_ALERT).put("title", "Nieuws").put("message", "Nieuwe liedjes!"));
        Notification shown = SdkHost.tray(id);
        SdkHost.send(shown.contentIntent);

        Intent opened = shadowOf(SdkHost.app()).getNextStartedActivity();
        // Without a URL the tap opens NotificationActivity, which shows the title and message.
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        assertEquals("Nieuws", ((TextView) screen.findViewById(android.R.id.title)).getText().toString());
        assertEquals("Nieuwe liedjes!", ((TextView) screen.findViewById(android.R.id.message)).getText().toString());
        AppHost.waitUntil(() -> event("Open", id));
        assertEquals(0, Notificare.shared().getInboxManager().getUnreadCount());

        // The delete intent is checked through the receiver's log line, since nothing else is
        // asserted for it.
        SdkHost.send(shown.deleteIntent);
        boolean deleted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseIntentReceiver")) {
            // |= keeps the flag true once any log item matches.
            deleted |= item.msg.equals("Notification deleted: " + id);
        }
        assertTrue(deleted);
    }

    private boolean trigger(String type, String target) {
        return SdkHost.stored(server.triggers, "type", "re.notifica.trigger." + type, "target", target, "deviceID", device);
    }

    /** Location fixes, geofence and beacon events drive location, fences, sessions, triggers and beacon monitoring. */
    @Test
    public void locationRegionsAndBeacons() throws Exception {
        SdkHost.moveTo(52.2361, 5.1741);
        // The first fix sends the location to the device record and loads the geofences.
        AppHost.waitUntil(() -> !Notificare.shared().getGeofences().isEmpty());
        assertEquals(52.2361, server.devices.get(device).getDouble("latitude"), 1e-9);
        Geofence studio = Notificare.shared().getGeofences().get(0);
        assertEquals("studio", studio.getRequestId());

        // Entering the fence marks it inside and stores a region.Enter trigger.
        SdkHost.crossFence(Geofence.GEOFENCE_TRANSITION_ENTER, studio);
        assertTrue(Notificare.shared().isInsideGeofence(studio));
        AppHost.waitUntil(() -> trigger("region.Enter", "studio"));
        // A second fix inside the fence; the session stored on exit has it at index 1 of its
        // locations.
        SdkHost.moveTo(52.2362, 5.1742);

        NotificareBeacon stage = new NotificareBeacon(new JSONObject().put("_id", "stage-" + device).put("name", "Podium")
                .put("region", "studio").put("major", 1).put("minor", 2));
        // Beacon enter and exit each store a trigger keyed by the beacon id.
        Notificare.shared().onBeaconTransition(stage, true);
        AppHost.waitUntil(() -> trigger("beacon.Enter", stage.getBeaconId()));
        Notificare.shared().onBeaconTransition(stage, false);
        AppHost.waitUntil(() -> trigger("beacon.Exit", stage.getBeaconId()));

        // Leaving the fence ends the region session and clears the beacon client.
        SdkHost.crossFence(Geofence.GEOFENCE_TRANSITION_EXIT, studio);
        assertFalse(Notificare.shared().isInsideGeofence(studio));
        AppHost.waitUntil(() -> trigger("region.Exit", "studio") && SdkHost.stored(server.sessions, "region", "studio", "deviceID", device));
        JSONObject session = server.sessions.get(server.sessions.size() - 1);
        assertEquals(52.2362, session.getJSONArray("locations").getJSONObject(1).getDouble("latitude"), 1e-9);
        assertEquals(null, Notificare.shared().getBeaconClient());
    }

    /** A services error and a custom action start the launcher with the error code or the URI. */
    @Test
    public void servicesErrorAndCustomActionStartLauncher() {
        // The services error broadcast starts SplashActivity carrying error code 9.
        SdkHost.broadcast(new Intent("re.notifica.intent.action.ServicesError").putExtra("re.notifica.intent.extra.ErrorCode", 9));
        Intent error = shadowOf(SdkHost.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(9, error.getIntExtra("re.notifica.intent.extra.ErrorCode", 0));

        // The custom action broadcast starts SplashActivity with its URI as the data.
        SdkHost.broadcast(new Intent("re.notifica.intent.action.CustomAction").setData(Uri.parse("kvk://songs/1")));
        Intent custom = shadowOf(SdkHost.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), custom.getComponent().getClassName());
        assertEquals(Uri.parse("kvk://songs/1"), custom.getData());
    }
}
