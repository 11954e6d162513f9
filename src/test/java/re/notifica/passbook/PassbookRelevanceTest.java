/*
 * Tests the relevance rules of NotificarePassbookManager by calling updateRelevantPasses directly
 * with a location or a beacon and reading the outcome per serial through PassHost.relevance. Each
 * pass is a copy of a seed pass with some keys changed by add(), so the rules are checked one
 * variable at a time: the date window, the distance per pass style and maxDistance, and beacon
 * matching by proximity UUID, major and minor.
 */
package re.notifica.passbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import nl.evvevex.kvk.karaoke.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import re.notifica.Notificare;
import re.notifica.NotificarePassbookManager;
import re.notifica.SdkHost;
import re.notifica.model.NotificareBeacon;
import re.notifica.server.PassRoutes;

/** The relevance rules of the pass manager: the date window, the distance, the beacons. */
@RunWith(RobolectricTestRunner.class)
public class PassbookRelevanceTest {
    /**
     * One hour in milliseconds, the unit for relevant dates below.
     */
    private static final long HOUR = 3600000L;
    private NotificarePassbookManager manager;

    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServers();
    }

    @Before
    public void registered() {
        PassHost.register();
        // The manager is fetched after registration, from the shared SDK instance.
        manager = Notificare.shared().getPassbookManager();
    }

    /**
     * changes are key and value pairs: even indexes are keys cast to String, odd ones their
     * values, so ("passbook", "tmpl-boarding", "maxDistance", 200) yields {"passbook":
     * "tmpl-boarding", "maxDistance": 200}; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static String add(String seed, Object... changes) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < changes.length; i += 2) {
            json.put((String) changes[i], changes[i + 1]);
        }
        return PassHost.add(PassHost.copy(seed, json)).getSerialNumber();
    }

    @Test
    public void relevantDateCountsWithinTheRelevanceHoursDoubledForPassesWithPlaces() throws Exception {
        // Generic copies one and three hours either side of now, plus a ticket, which has
        // locations, three hours ahead.
        String soon = add(PassRoutes.GENERIC, "relevantDate", PassHost.iso(HOUR));
        String later = add(PassRoutes.GENERIC, "relevantDate", PassHost.iso(3 * HOUR));
        String recent = add(PassRoutes.GENERIC, "relevantDate", PassHost.iso(-HOUR));
        String earlier = add(PassRoutes.GENERIC, "relevantDate", PassHost.iso(-3 * HOUR));
        String laterHere = add(PassRoutes.TICKET, "relevantDate", PassHost.iso(3 * HOUR));
        // The location given is the point where the ticket's places are found relevant elsewhere
        // in these tests.
        manager.updateRelevantPasses(SdkHost.location(52.3676, 4.9041));

        // One hour either side counts and three hours do not; the ticket with places still counts
        // at three hours because its window is doubled.
        assertEquals(Boolean.TRUE, PassHost.relevance(soon));
        assertEquals(Boolean.FALSE, PassHost.relevance(later));
        assertEquals(Boolean.TRUE, PassHost.relevance(recent));
        assertEquals(Boolean.FALSE, PassHost.relevance(earlier));
        assertEquals(Boolean.TRUE, PassHost.relevance(laterHere));
    }

    @Test
    public void distanceIsTheLargeRadiusForBoardingAndTicketsElseTheSmallShrunkByMaxDistance() throws Exception {
        // All four copies keep the ticket's locations; they differ only in template and
        // maxDistance.
        String ticket = add(PassRoutes.TICKET);
        String coupon = add(PassRoutes.TICKET, "passbook", "tmpl-coupon");
        String boarding200 = add(PassRoutes.TICKET, "passbook", "tmpl-boarding", "maxDistance", 200);
        String boarding5000 = add(PassRoutes.TICKET, "passbook", "tmpl-boarding", "maxDistance", 5000);

        // Latitude offsets of 0.00045°, 0.0045° and 0.018° from 52.3676 are about 50 m, 500 m and
        // 2 km.
        manager.updateRelevantPasses(SdkHost.location(52.36805, 4.9041));
        assertEquals(Boolean.TRUE, PassHost.relevance(coupon));
        // At about 500 m the ticket's large radius still holds, the coupon's small one does not,
        // maxDistance 200 shrinks the boarding radius below it, and maxDistance 5000 does not
        // shrink it.
        manager.updateRelevantPasses(SdkHost.location(52.3721, 4.9041));
        assertEquals(Boolean.TRUE, PassHost.relevance(ticket));
        assertEquals(Boolean.FALSE, PassHost.relevance(coupon));
        assertEquals(Boolean.FALSE, PassHost.relevance(boarding200));
        assertEquals(Boolean.TRUE, PassHost.relevance(boarding5000));
        // At about 2 km even the boarding pass with maxDistance 5000 is outside its radius.
        manager.updateRelevantPasses(SdkHost.location(52.3856, 4.9041));
        assertEquals(Boolean.FALSE, PassHost.relevance(boarding5000));
    }

    private static JSONArray beacon(String uuid, Integer major, Integer minor) throws Exception {
        // putOpt skips null values, so a null major or minor leaves the key out and the pass
        // accepts any value there.
        return new JSONArray().put(new JSONObject().put("proximityUUID", uuid).putOpt("major", major).putOpt("minor", minor));
    }

    private void beaconEntered(int major, int minor) throws Exception {
        // The beacon id is built from major and minor, such as "b1-3", in the amsterdam region.
        manager.updateRelevantPasses(new NotificareBeacon(new JSONObject().put("_id", "b" + major + "-" + minor)
                .put("name", "beacon").put("region", "amsterdam").put("major", major).put("minor", minor)));
    }

    @Test
    public void beaconMatchesTheAppsProximityUuidByMajorAndMinor() throws Exception {
        // The region is entered first so the beacons below, which name it, are seen inside it.
        PassHost.enterRegion("amsterdam", 52.3676, 4.9041);
        String uuid = PassRoutes.PROXIMITY_UUID;
        // Locations are nulled so only the beacon list can make these passes relevant.
        String exact = add(PassRoutes.BOARDING, "locations", JSONObject.NULL, "beacons", beacon(uuid, 1, 2));
        String anyMinor = add(PassRoutes.BOARDING, "locations", JSONObject.NULL, "beacons", beacon(uuid, 1, null));
        String anyMajor = add(PassRoutes.BOARDING, "locations", JSONObject.NULL, "beacons", beacon(uuid, null, null));
        String otherUuid = add(PassRoutes.BOARDING, "locations", JSONObject.NULL, "beacons",
                beacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 2));
        String high = add(PassRoutes.BOARDING, "locations", JSONObject.NULL, "beacons", beacon(uuid, 40000, 50000));

        // Major 1, minor 3: the exact pass wants minor 2 and stays off, while the ones with no
        // minor or no major match.
        beaconEntered(1, 3);
        assertNotEquals(Boolean.TRUE, PassHost.relevance(exact));
        assertEquals(Boolean.TRUE, PassHost.relevance(anyMinor));
        assertEquals(Boolean.TRUE, PassHost.relevance(anyMajor));
        beaconEntered(1, 2);
        assertEquals(Boolean.TRUE, PassHost.relevance(exact));
        // Another UUID never matches, even with the same major and minor.
        assertNotEquals(Boolean.TRUE, PassHost.relevance(otherUuid));
        // 40000 and 50000 lie above 32767, the top of a signed short, and still match.
        beaconEntered(40000, 50000);
        assertEquals(Boolean.TRUE, PassHost.relevance(high));
    }
}
