/*
 * Tests how the receiver turns a push into a tray notification: which action buttons it gets with
 * and without action categories, and how lights from the payload are read. show() builds a
 * notification with a number of callback actions and an optional category, lets the server push
 * it, adds raw keys to the data map, delivers it and returns what the tray shows.
 */
package re.notifica.push.gcm;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.graphics.Color;

import java.util.Map;

import nl.evvevex.kvk.karaoke.AppHost;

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

@RunWith(RobolectricTestRunner.class)
public class BaseIntentReceiverTest {
    private String device;

    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServers();
    }

    @Before
    public void register() {
        device = SdkHost.register(null);
    }

    /** Pushes the notification (with extra push keys) and returns what the tray shows. */
    private Notification show(String type, String category, int actions, String... keys) throws Exception {
        // The actions are numbered callbacks: "Actie 0", "Actie 1" and so on.
        JSONArray list = new JSONArray();
        for (int i = 0; i < actions; i++) {
            list.put(new JSONObject().put("type", "re.notifica.action.Callback").put("label", "Actie " + i));
        }
        JSONObject notification = new JSONObject().put("type", type).put("message", "Hallo").put("actions", list);
        if (category != null) {
            notification.put("actionCategory", category);
        }
        Map<String, String> data = SdkHost.server().push(device, notification);
        // keys are pairs added after the server built the map, so they set payload keys directly.
        for (int i = 0; i < keys.length; i += 2) {
            data.put(keys[i], keys[i + 1]);
        }
        SdkHost.deliver(data);
        return SdkHost.tray(data.get("id"));
    }

    private static int buttons(Notification notification) {
        // A notification without buttons has null actions, counted as 0.
        return notification.actions == null ? 0 : notification.actions.length;
    }

    /** With categories only a known category adds buttons; without, an alert gets one per action up to MAX_ACTION_SIZE. */
    @Test
    public void actionButtonRules() throws Exception {
        String alert = NotificareNotification.TYPE_ALERT;
        // Categories are on here: with none or an unknown one there are no buttons, and Reply
        // gives two buttons for a single action, so the category sets the count.
        assertEquals(0, buttons(show(alert, null, 2)));
        assertEquals(0, buttons(show(alert, "re.notifica.category.Unknown", 2)));
        assertEquals(2, buttons(show(alert, "re.notifica.category.Reply", 1)));

        // With categories off, an alert gets one button per action.
        Notificare.shared().getProperties().setProperty("useActionCategories", "false");
        assertEquals(BaseIntentReceiver.MAX_ACTION_SIZE, buttons(show(alert, null, BaseIntentReceiver.MAX_ACTION_SIZE)));
        // One action over the limit gives no buttons at all, not a truncated list.
        assertEquals(0, buttons(show(alert, null, BaseIntentReceiver.MAX_ACTION_SIZE + 1)));
        // A notification of type none gets no buttons even with an action.
        assertEquals(0, buttons(show(NotificareNotification.TYPE_NONE, null, 1)));
    }

    /** A push's lights colour and durations win over the defaults; an unreadable colour leaves the lights off. */
    @Test
    public void lightsColourParsing() throws Exception {
        Notification red = show(NotificareNotification.TYPE_ALERT, null, 0, "lights_color", "#FF0000", "lights_on", "100", "lights_off", "200");
        assertEquals(Color.RED, red.ledARGB);
        assertEquals(100, red.ledOnMS);
        assertEquals(200, red.ledOffMS);

        // "rood" is not a colour, so FLAG_SHOW_LIGHTS stays unset.
        Notification unreadable = show(NotificareNotification.TYPE_ALERT, null, 0, "lights_color", "rood");
        assertEquals(0, unreadable.flags & Notification.FLAG_SHOW_LIGHTS);
    }
}
