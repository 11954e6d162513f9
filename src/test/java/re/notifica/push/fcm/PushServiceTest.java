/*
 * Tests PushService from delivery onward: a push reaches the tray with its title, text, buttons
 * and lights, lands unread in the inbox and logs a Receive event; an attachment becomes the
 * picture; system pushes refresh the application info and the passes; raw payload keys become
 * extras of the NotificationReceived broadcast. Servers start once per class and a device
 * registers before each test.
 */
package re.notifica.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.evvevex.kvk.karaoke.AppHost;
import nl.evvevex.kvk.karaoke.Karaoke;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import re.notifica.Notificare;
import re.notifica.SdkHost;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareSystemNotification;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private String device;

    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServers();
    }

    @Before
    public void register() {
        // null means no earlier token to wait past.
        device = SdkHost.register(null);
    }

    private static JSONObject alert(String title, String message, JSONObject... actions) throws Exception {
        return new JSONObject().put("type", NotificareNotification.TYPE_ALERT).put("title", title).put("message", message)
                .put("actions", new JSONArray(actions));
    }

    /**
     * keyboard true asks for an action that takes a typed reply.
     */
    private static JSONObject callback(String label, boolean keyboard) throws Exception {
        return new JSONObject().put("type", "re.notifica.action.Callback").put("label", label).put("keyboard", keyboard);
    }

    /** A push is logged, fetched, kept unread in the inbox and shown in the tray. */
    @Test
    public void pushReachesTrayAndInbox() throws Exception {
        // Three callbacks under the Reply category, with subtitle, sound and lights set.
        JSONObject notification = alert("Nieuw liedje", "Er is een nieuw liedje!", callback("Leuk", false),
                callback("Reageer", true), callback("Deel", false))
                .put("subtitle", "Zing mee").put("actionCategory", "re.notifica.category.Reply")
                .put("sound", "default").put("lightsColor", "#00FF00").put("lightsOn", 100).put("lightsOff", 200);
        // The server creates the push for this device and returns its data map, which deliver()
        // hands to the service.
        Map<String, String> data = SdkHost.server().push(device, notification);
        SdkHost.deliver(data);
        String id = data.get("id");

        Notification shown = SdkHost.tray(id);
        Bundle extras = shown.extras;
        assertEquals("Nieuw liedje", extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Er is een nieuw liedje!", extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Zing mee", extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // Three buttons: the second takes typed input, and the third is titled "More" rather than
        // its own label.
        assertEquals(3, shown.actions.length);
        assertEquals("Reageer", shown.actions[1].title.toString());
        assertNotNull(shown.actions[1].getRemoteInputs());
        assertEquals("More", shown.actions[2].title.toString());
        // The payload sets no colour, so this one comes from outside the push.
        assertEquals(Color.parseColor("#E4007C"), shown.color);
        // lightsColor "#00FF00" gives Color.GREEN, and lightsOff 200 gives ledOffMS.
        assertEquals(Color.GREEN, shown.ledARGB);
        assertEquals(200, shown.ledOffMS);
        assertTrue((shown.defaults & Notification.DEFAULT_SOUND) != 0);
        // FLAG_AUTO_CANCEL is unset, so tapping does not remove the entry.
        assertEquals(0, shown.flags & Notification.FLAG_AUTO_CANCEL);

        // getStatus false means unread, and the count shows exactly this one item.
        assertFalse(Notificare.shared().getInboxManager().getItem(data.get("inbox_item_id")).getStatus());
        assertEquals(1, Notificare.shared().getInboxManager().getUnreadCount());
        AppHost.waitUntil(() -> SdkHost.stored(SdkHost.server().events, "type", "re.notifica.event.notification.Receive",
                "notification", id, "deviceID", device));
    }

    /** The first attachment becomes the picture; without a title the app's name is shown. */
    @Test
    public void attachmentShownAsPicture() throws Exception {
        // The image is served under the app's website property.
        String image = ((Karaoke) SdkHost.app()).configuration.getProperty("website") + "media/images/1.png";
        String id = SdkHost.push(new JSONObject().put("type", NotificareNotification.TYPE_ALERT).put("message", "Kijk!")
                .put("attachments", new JSONArray().put(new JSONObject().put("mimeType", "image/png").put("uri", image))));

        Notification shown = SdkHost.tray(id);
        // Without a title the app's label from its application info is used.
        assertEquals(SdkHost.app().getString(SdkHost.app().getApplicationInfo().labelRes), shown.extras.getString(Notification.EXTRA_TITLE));
        // The picture is the served image, 64 pixels wide.
        assertEquals(64, shown.extras.getParcelable(Notification.EXTRA_PICTURE, android.graphics.Bitmap.class).getWidth());
        assertEquals("Kijk!", shown.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    /** System pushes refresh the application info and the passes. */
    @Test
    public void systemPushesRefresh() throws Exception {
        // A temporary category is added to the server's application and removed again in finally
        // by its index, the last, so later tests see the original list.
        JSONArray categories = SdkHost.server().application.getJSONArray("actionCategories");
        categories.put(new JSONObject().put("name", "re.notifica.category.Vote").put("actions", new JSONArray()));
        try {
            SdkHost.deliver(system(NotificareSystemNotification.TYPE_APPLICATION_INFO));
            AppHost.waitUntil(() -> Notificare.shared().hasActionCategory("re.notifica.category.Vote"));
        } finally {
            categories.remove(categories.length() - 1);
        }

        // A first passes-updated stamp must exist to compare against.
        AppHost.waitUntil(() -> Notificare.shared().loadPassesLastUpdated() != null);
        String updated = Notificare.shared().loadPassesLastUpdated();
        // The short sleep keeps the next stamp from landing on the same instant as the first.
        Thread.sleep(5);
        SdkHost.deliver(system(NotificareSystemNotification.TYPE_PASSBOOK));
        AppHost.waitUntil(() -> !updated.equals(Notificare.shared().loadPassesLastUpdated()));
    }

    /**
     * Minimal data of a system push: the system flag and its type.
     */
    private static Map<String, String> system(String type) {
        Map<String, String> data = new HashMap<>();
        data.put("system", "true");
        data.put("systemType", type);
        return data;
    }

    /** PushService renames the known payload keys to the receiver's extras and copies the others. */
    @Test
    public void payloadKeysMapToExtras() {
        Map<String, String> data = new HashMap<>();
        // Key and value pairs: "soon" is not a number, so LightsOn is left out; "700" becomes an
        // int; "TRUE" reads as true; "extra" is unknown and copied under its own name.
        String[] pairs = {"alert", "Hoi", "id", "n1", "inbox_item_id", "i1", "action_category", "c1", "sound", "ping",
                "lights_on", "soon", "lights_off", "700", "lights_color", "#00FF00", "system", "TRUE", "systemType", "other", "extra", "x"};
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        SdkHost.deliver(data);
        List<Intent> sent = shadowOf(SdkHost.app()).getBroadcastIntents();
        // The last broadcast is the one this delivery sent.
        Bundle extras = sent.get(sent.size() - 1).getExtras();
        assertEquals("re.notifica.intent.action.NotificationReceived", sent.get(sent.size() - 1).getAction());
        assertEquals("Hoi", extras.getString("re.notifica.intent.extra.Alert"));
        assertEquals("n1", extras.getString("re.notifica.intent.extra.NotificationId"));
        assertEquals("i1", extras.getString("re.notifica.intent.extra.InboxItemId"));
        assertEquals("c1", extras.getString("re.notifica.intent.extra.ActionCategory"));
        assertEquals("ping", extras.getString("re.notifica.intent.extra.Sound"));
        assertFalse(extras.containsKey("re.notifica.intent.extra.LightsOn"));
        assertEquals(700, extras.getInt("re.notifica.intent.extra.LightsOff"));
        assertEquals("#00FF00", extras.getString("re.notifica.intent.extra.LightsColor"));
        assertTrue(extras.getBoolean("re.notifica.intent.extra.System"));
        assertEquals("other", extras.getString("re.notifica.intent.extra.SystemType"));
        assertEquals("x", extras.getString("extra"));
    }
}
