/*
 * Robolectric tests that follow a pass end to end: a pass notification is fed into PushService,
 * its tray entry is opened into PassbookActivity, and the pass is added to and removed from the
 * wallet; further tests change it on the server or make it relevant by date, place, beacon or
 * expiry. The servers start once for the class and a fresh device is registered before each test.
 * push() hands a data map to the service as an incoming message, and openViewer() turns a tray
 * notification into a running viewer. Results are polled with AppHost.waitUntil rather than
 * asserted right after the call that causes them.
 */
package re.notifica.passbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.evvevex.kvk.karaoke.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import re.notifica.Notificare;
import re.notifica.NotificarePassbookManager;
import re.notifica.R;
import re.notifica.SdkHost;
import re.notifica.model.NotificareBeacon;
import re.notifica.push.fcm.PushService;
import re.notifica.server.PassRoutes;
import re.notifica.ui.PassbookActivity;

/** Passes from a pass notification to the wallet, their updates and their relevance. */
@RunWith(RobolectricTestRunner.class)
public class PassbookManagerTest {
    /**
     * Device returned by PassHost.register before each test; it addresses pushes and keys the
     * server's wallet registrations.
     */
    private String device;

    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServers();
    }

    @Before
    public void registered() {
        // Registering anew before every test gives each test its own device, so registrations and
        // tray entries from earlier tests are not looked up.
        device = PassHost.register();
    }

    /**
     * Builds PushService through Robolectric's lifecycle and calls onMessageReceived directly, the
     * way an incoming FCM message would reach it.
     */
    private static void push(Map<String, String> data) {
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage("1234567890", data));
    }

    private static Activity openViewer(Notification tray) throws Exception {
        // Sending the content intent stands in for the user tapping the tray entry.
        tray.contentIntent.send();
        // A one-element array lets the lambda below store the intent, since a lambda may only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the started queue, so the first non-null
        // result is kept here rather than asked for again.
        AppHost.waitUntil(() -> (started[0] = shadowOf(PassHost.app()).getNextStartedActivity()) != null);
        // setup() takes the viewer through create, start and resume, so its options menu exists
        // before the test uses it.
        return Robolectric.buildActivity(PassbookActivity.class, started[0]).setup().get();
    }

    @Test
    public void passNotificationOpensViewerAndWalletKeepsPass() throws Exception {
        // The test server creates a Passbook notification whose PKPass content is the ticket's
        // pkpass URL on the push API base URL; the returned map is what the push carries,
        // including its id.
        Map<String, String> data = AppHost.notificareServer.push(device, new JSONObject()
                .put("type", "re.notifica.notification.Passbook").put("message", "Your karaoke ticket")
                .put("content", new JSONArray().put(new JSONObject().put("type", "re.notifica.content.PKPass")
                        .put("data", Notificare.shared().getPushApiBaseUrl() + "/pass/pkpass/" + PassRoutes.TICKET))));
        push(data);
        AppHost.waitUntil(() -> PassHost.tray(data.get("id")) != null);

        Activity viewer = openViewer(PassHost.tray(data.get("id")));
        // The pass must be on screen before its menu actions are used.
        AppHost.waitUntil(() -> PassHost.screen(viewer).contains("Karaoke night"));
        // Adding to the wallet finishes the viewer; only then are the server registration and the
        // stored copy checked.
        PassHost.menu(viewer).performIdentifierAction(R.id.action_add_to_wallet, 0);
        AppHost.waitUntil(viewer::isFinishing);
        assertTrue(PassRoutes.getRegistrations(device).containsKey(PassRoutes.TICKET));
        // A new manager instance reads the pass back, so the copy is stored beyond the viewer's
        // lifetime.
        Passbook kept = new NotificarePassbookManager(PassHost.app()).getPass(PassRoutes.TICKET);
        assertEquals(Passbook.PassbookType.EVENT_TICKET, kept.getPassbookType());

        // The same tray entry is opened again; with the pass now in the wallet, the menu offers
        // removal instead.
        Activity again = openViewer(PassHost.tray(data.get("id")));
        assertTrue(PassHost.menu(again).findItem(R.id.action_remove_from_wallet).isVisible());
        PassHost.menu(again).performIdentifierAction(R.id.action_remove_from_wallet, 0);
        AppHost.waitUntil(again::isFinishing);
        assertFalse(PassRoutes.getRegistrations(device).containsKey(PassRoutes.TICKET));
        // Removal undoes both sides: the server registration for this device and the local copy,
        // which getPass now returns as null.
        assertNull(new NotificarePassbookManager(PassHost.app()).getPass(PassRoutes.TICKET));
    }

    @Test
    public void passbookSystemPushPostsChangeMessagesOfUpdatedFields() throws Exception {
        // An unchanged copy of the boarding pass under a new serial, so edits below touch no other
        // test's pass.
        String serial = PassHost.copy(PassRoutes.BOARDING, new JSONObject());
        Passbook pass = PassHost.add(serial);
        // Two fields change on the server: the first header field and the first secondary field.
        JSONObject changed = PassRoutes.getPass(serial);
        changed.getJSONArray("headerFields").getJSONObject(0).put("value", "C7");
        changed.getJSONArray("secondaryFields").getJSONObject(0).put("value", "Bob");
        PassRoutes.putPass(changed);

        // A system Passbook push carries no notification of its own; it makes the SDK fetch the
        // changed passes.
        push(Map.of("system", "true", "systemType", "re.notifica.notification.system.Passbook"));
        String tag = Notificare.shared().getPassbookUpdateNotificationTag(pass);
        AppHost.waitUntil(() -> PassHost.tray(tag) != null);
        // Only one change message is posted, for the gate, even though two fields changed.
        assertEquals("Gate changed to C7", PassHost.text(PassHost.tray(tag)));
        List<String> updates = new ArrayList<>();
        // Every broadcast the app has sent so far is scanned, and only PassbookUpdate intents are
        // kept.
        for (Intent intent : shadowOf(PassHost.app()).getBroadcastIntents()) {
            if ("re.notifica.intent.action.PassbookUpdate".equals(intent.getAction())) {
                updates.add(intent.getStringExtra("re.notifica.intent.extra.UpdateText"));
            }
        }
        assertEquals(List.of("Gate changed to C7"), updates);
        // The second change gives no message but still reaches the stored copy.
        assertEquals("Bob", new NotificarePassbookManager(PassHost.app()).getPass(serial).getSecondaryFields().get(0).getValue());
    }

    @Test
    public void relevanceByDateIsScheduledAndCheckedAgain() throws Exception {
        // The relevant date lies two hours and four seconds ahead, just outside a two-hour window,
        // so the pass starts out not relevant and crosses into the window after the four-second
        // sleep.
        String relevantDate = PassHost.iso(2 * 3600000L + 4000L);
        Passbook pass = PassHost.add(PassHost.copy(PassRoutes.GENERIC, new JSONObject().put("relevantDate", relevantDate)));
        String tag = Notificare.shared().getRelevanceNotificationTag(pass);
        assertEquals(Boolean.FALSE, PassHost.relevance(pass.getSerialNumber()));

        Thread.sleep(4000);
        // The real sleep moves the wall clock past the boundary; idling the main looper 5 seconds
        // runs the recheck scheduled for that moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppHost.waitUntil(() -> PassHost.tray(tag) != null);
        // The text is "Relevant at" plus the relevant date in the default locale's short time
        // style.
        assertEquals("Relevant at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(PassbookUtils.parseDate(relevantDate)),
                PassHost.text(PassHost.tray(tag)));
    }

    @Test
    public void relevanceByLocationStartsNearAndEndsAway() throws Exception {
        Passbook pass = PassHost.add(PassRoutes.TICKET);
        String tag = Notificare.shared().getRelevanceNotificationTag(pass);
        // At this point the ticket is relevant, so a relevance notification appears under its tag.
        SdkHost.moveTo(52.3676, 4.9041);
        AppHost.waitUntil(() -> PassHost.tray(tag) != null);
        assertEquals("Your pass is relevant here", PassHost.text(PassHost.tray(tag)));

        // About 34 km away (0.277° of latitude and 0.217° of longitude); relevance ends and the
        // entry leaves the tray.
        SdkHost.moveTo(52.0907, 5.1214);
        AppHost.waitUntil(() -> PassHost.tray(tag) == null);
    }

    @Test
    public void relevanceByBeaconStartsOnEnterAndEndsOnExit() throws Exception {
        Passbook pass = PassHost.add(PassRoutes.BOARDING);
        String tag = Notificare.shared().getRelevanceNotificationTag(pass);
        // The region is entered first so the beacon below, which names that region, is seen inside
        // it.
        PassHost.enterRegion("amsterdam", 52.3676, 4.9041);
        NotificareBeacon beacon = new NotificareBeacon(new JSONObject().put("_id", "gate-b4").put("name", "Gate B4")
                .put("region", "amsterdam").put("major", 1).put("minor", 2));
        // true reports entering the beacon's range; the later false reports leaving it.
        Notificare.shared().onBeaconTransition(beacon, true);
        AppHost.waitUntil(() -> PassHost.tray(tag) != null);
        assertEquals("Your gate is near", PassHost.text(PassHost.tray(tag)));

        Notificare.shared().onBeaconTransition(beacon, false);
        AppHost.waitUntil(() -> PassHost.tray(tag) == null);
    }

    @Test
    public void expiredAndVoidedPassesGetNoRelevanceAndRelevanceEndsAtExpiry() throws Exception {
        PassHost.add(PassRoutes.EXPIRED);
        PassHost.add(PassRoutes.VOIDED);
        SdkHost.moveTo(52.3676, 4.9041);
        // assertNotEquals allows either no relevance record or false, but never true, for expired
        // and voided passes.
        assertNotEquals(Boolean.TRUE, PassHost.relevance(PassRoutes.EXPIRED));
        assertNotEquals(Boolean.TRUE, PassHost.relevance(PassRoutes.VOIDED));

        // The expiry is four seconds ahead: the pass is relevant now, and after the sleep and
        // looper idle its notification is gone and its relevance is false.
        Passbook expiring = PassHost.add(PassHost.copy(PassRoutes.GENERIC, new JSONObject().put("expirationDate", PassHost.iso(4000L))));
        String tag = Notificare.shared().getRelevanceNotificationTag(expiring);
        AppHost.waitUntil(() -> PassHost.tray(tag) != null);
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppHost.waitUntil(() -> PassHost.tray(tag) == null);
        assertEquals(Boolean.FALSE, PassHost.relevance(expiring.getSerialNumber()));
    }
}
