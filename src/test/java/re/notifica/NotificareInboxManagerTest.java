/*
 * Tests NotificareInboxManager against servers that AppHost starts once for the class; each test
 * takes the shared manager from Notificare.shared(). The first test registers a device through
 * SdkHost, pushes three messages through the server and reloads the inbox. It then builds new
 * managers on the same application to check what was stored: items, unread count, last-modified
 * date, marking, removal and clearing. The second test adds the same item id twice and marks it
 * twice to check how the unread count moves.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import nl.evvevex.kvk.karaoke.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.util.ISODateFormatter;

@RunWith(RobolectricTestRunner.class)
public class NotificareInboxManagerTest {
    private NotificareInboxManager inbox;

    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServers();
    }

    @Before
    public void launched() {
        inbox = Notificare.shared().getInboxManager();
    }

    /**
     * An alert whose message text is its own id.
     */
    private static NotificareNotification notification(String id, String time) throws Exception {
        return new NotificareNotification(new JSONObject().put("_id", id).put("type", NotificareNotification.TYPE_ALERT)
                .put("message", id).put("time", time));
    }

    /** Reloaded from the server page by page, kept in SQLite for a new manager, marked, removed and cleared. */
    @Test
    public void inboxKeptReloadedMarkedRemovedCleared() throws Exception {
        String device = SdkHost.register(null);
        // The times run from June 1 to June 3, so the third message is the newest.
        for (int i = 1; i <= 3; i++) {
            SdkHost.server().push(device, new JSONObject().put("message", "Bericht " + i).put("time", "2017-06-0" + i + "T10:00:00.000Z"));
        }
        // A one-element array, so the anonymous callback can set the flag that waitUntil polls.
        boolean[] done = new boolean[1];
        inbox.reloadItems(new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                done[0] = result;
            }

            @Override
            public void onError(NotificareError error) {
                throw new AssertionError(error);
            }
        });
        AppHost.waitUntil(() -> done[0]);

        // A manager created fresh on the same application can only see what the shared one stored,
        // so these counts check persistence.
        NotificareInboxManager restarted = new NotificareInboxManager(SdkHost.app());
        assertEquals(3, restarted.getItems().size());
        assertEquals(3, restarted.getUnreadCount());
        // The last-modified date is the time of the newest message.
        assertEquals(ISODateFormatter.parse("2017-06-03T10:00:00.000Z"), restarted.getLastModified());

        List<NotificareInboxItem> items = new ArrayList<>(inbox.getItems());
        // Items come newest first, so index 0 is "Bericht 3".
        assertEquals("Bericht 3", items.get(0).getNotification().getMessage());
        inbox.markItem(items.get(0));
        inbox.removeItem(items.get(1));
        // After marking the newest item and removing the second one, 2 items remain, of which 1 is
        // unread.
        restarted = new NotificareInboxManager(SdkHost.app());
        assertEquals(2, restarted.getItems().size());
        assertEquals(1, restarted.getUnreadCount());
        assertTrue(restarted.getItem(items.get(0).getItemId()).getStatus());

        inbox.clearInbox();
        assertEquals(0, inbox.getUnreadCount());
        // After clearing, a new manager finds no last-modified date either.
        assertNull(new NotificareInboxManager(SdkHost.app()).getLastModified());
    }

    /** An item added again replaces the first without counting it twice; marking counts down once. */
    @Test
    public void unreadCountOnReplaceAndMark() throws Exception {
        NotificareNotification song = notification("song", "2017-06-01T10:00:00.000Z");
        inbox.addItem(new NotificareInboxItem("item-song", song, false));
        // Same id, so the item is replaced and the unread count stays at 1.
        inbox.addItem(new NotificareInboxItem("item-song", song, false));
        assertEquals(1, inbox.getUnreadCount());

        inbox.markItem("item-song");
        // The second mark finds the item already read and does not count down again.
        inbox.markItem("item-song");
        assertEquals(0, inbox.getUnreadCount());

        inbox.addItem(new NotificareInboxItem("item-song", song, false));
        assertEquals(1, inbox.getUnreadCount());
        // Adding the item again as unread brings the count back to 1, and a new manager reads that
        // count from storage.
        assertEquals(1, new NotificareInboxManager(SdkHost.app()).getUnreadCount());
    }
}
