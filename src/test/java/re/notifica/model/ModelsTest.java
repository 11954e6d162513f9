/*
 * Checks that NotificareAsset, NotificareBeacon and NotificareDevice come through JSON and Parcel
 * round trips unchanged. Servers are started once for the class; the asset test builds its
 * expected URL from the shared instance's push API base URL. The parcelled helper goes through raw
 * bytes, as if crossing a process boundary. The beacon and device tests also cover optional
 * values: missing ranging data, unknown coordinates and a missing last-active date.
 */
package re.notifica.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import nl.evvevex.kvk.karaoke.AppHost;

import org.altbeacon.beacon.Beacon;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import re.notifica.Notificare;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServers();
    }

    /**
     * Writes the model, marshals it to bytes and recycles that parcel. The copy is then read from
     * a fresh parcel filled from the bytes alone, so nothing is shared with the original parcel.
     */
    private static <T extends Parcelable> T parcelled(T model, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // After unmarshall the read must start from the beginning, or createFromParcel would read
        // past the data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** An asset's JSON, its file URL on the configured server, and a Bundle round trip. */
    @Test
    public void asset() throws Exception {
        JSONObject json = new JSONObject("{\"title\": \"Tekst\", \"key\": \"k1\", \"button\": {\"label\": \"Open\"},"
                + " \"metaData\": {\"contentType\": \"text/plain\", \"contentLength\": 12, \"originalFileName\": \"tekst.txt\"}}");
        NotificareAsset asset = new NotificareAsset(json);
        // The URL is the push API base URL followed by "/asset/file/" and the asset's key.
        assertEquals(Notificare.shared().getPushApiBaseUrl() + "/asset/file/k1", asset.getUrl().toString());
        JSONObject written = asset.toJSONObject();
        assertEquals("Open", written.getJSONObject("button").getString("label"));
        assertEquals(12, written.getJSONObject("metaData").getInt("contentLength"));
        assertEquals("tekst.txt", new NotificareAsset(written).getOriginalFileName());
        // The input had no description, so none is written and the copy's getDescription returns
        // null.
        assertFalse(written.has("description"));

        Bundle bundle = new Bundle();
        bundle.putParcelable("asset", asset);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading with the asset's class loader lets the Bundle find the Parcelable class when it
        // unparcels "asset".
        Bundle read = parcel.readBundle(NotificareAsset.class.getClassLoader());
        NotificareAsset copy = read.getParcelable("asset");
        assertEquals(written.toString(), copy.toJSONObject().toString());
        assertNull(copy.getDescription());
    }

    /** A beacon with its region, notification, location and ranging data survives JSON and a Parcel. */
    @Test
    public void beacon() throws Exception {
        JSONObject json = new JSONObject("{\"_id\": \"b1\", \"name\": \"Podium\", \"notification\": {\"_id\": \"n1\", \"message\": \"Hoi\"},"
                + " \"region\": {\"_id\": \"studio\", \"distance\": 200}, \"major\": 1, \"minor\": 2, \"proximity\": \"near\","
                + " \"triggers\": true, \"batteryLevel\": 0.8, \"location\": {\"type\": \"Point\", \"coordinates\": [5.174, 52.236]}}");
        NotificareBeacon beacon = new NotificareBeacon(json);
        // Adds ranging data from an altbeacon Beacon on top of what the JSON gave.
        beacon.setBeaconData(new Beacon("b9407f30", -59, -59));
        JSONObject written = beacon.toJSONObject();
        assertEquals("studio", written.getJSONObject("region").getString("_id"));
        assertEquals("n1", new NotificareBeacon(written).getNotificationId());

        NotificareBeacon copy = parcelled(beacon, NotificareBeacon.CREATOR);
        assertEquals(written.toString(), copy.toJSONObject().toString());
        assertEquals(NotificareBeacon.PROXIMITY_NEAR, copy.getCurrentProximity());
        // GeoJSON coordinates are [longitude, latitude], so the latitude is the second value,
        // 52.236.
        assertEquals(52.236, copy.getLocation().getLatitude(), 1e-9);

        NotificareBeacon unranged = new NotificareBeacon(new JSONObject("{\"_id\": \"b2\", \"name\": \"Bar\", \"major\": 1, \"minor\": 2}"));
        assertFalse(unranged.toJSONObject().has("batteryLevel"));
        // Without ranging data, no battery level is written and the accuracy reads as −1.
        assertEquals(-1, unranged.getCurrentAccuracy(), 0);
    }

    /** A device keeps unknown coordinates and a missing last-active date through JSON and a Parcel. */
    @Test
    public void device() throws Exception {
        JSONObject json = new JSONObject("{\"deviceID\": \"d1\", \"userName\": \"Anna\", \"osVersion\": \"15\", \"appVersion\": \"1.0\","
                + " \"sdkVersion\": \"1.9\", \"deviceString\": \"Robolectric\", \"timeZoneOffset\": 2}");
        NotificareDevice device = new NotificareDevice(json);
        NotificareDevice copy = parcelled(device, NotificareDevice.CREATOR);
        // The JSON had no coordinates, so the latitude stays NaN through the parcel, and the
        // last-active date stays null.
        assertTrue(Double.isNaN(copy.getLatitude()));
        assertNull(copy.getLastActive());
        assertEquals(device.toJSONObject().toString(), copy.toJSONObject().toString());

        device.setLatitude(52.236);
        device.setLastActive(new java.util.Date(1500000000000L));
        // A Parcel round trip followed by a JSON one keeps the set latitude and the exact
        // millisecond value of the date.
        NotificareDevice located = new NotificareDevice(parcelled(device, NotificareDevice.CREATOR).toJSONObject());
        assertEquals(52.236, located.getLatitude(), 1e-9);
        assertEquals(1500000000000L, located.getLastActive().getTime());
        assertEquals("Anna", located.getUserName());
    }
}
