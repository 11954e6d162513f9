/*
 * Tests that the pass models read their JSON, format field values, and survive a Parcel round
 * trip. Each model is first passed through parcelled(), so every assertion checks parsing and the
 * write and read halves of Parcelable together. The second test covers how date, currency, percent
 * and change message styles shape a field's text.
 */
package re.notifica.passbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import nl.evvevex.kvk.karaoke.AppHost;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pass models from their JSON, their formatted values, their Parcel round trip. */
@RunWith(RobolectricTestRunner.class)
public class PassbookModelsTest {

    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServers();
    }

    /**
     * Writes the value, rewinds and rebuilds it with the given creator; without setDataPosition(0)
     * the read would start at the end of the written data.
     */
    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The copy is built before the parcel returns to the pool.
        parcel.recycle();
        return copy;
    }

    private static PassbookField field(String json) throws Exception {
        // org.json accepts the unquoted keys and single quotes used in the JSON below.
        return new PassbookField(new JSONObject(json));
    }

    @Test
    public void modelsParseTheirJsonAndSurviveAParcel() throws Exception {
        // The change message's %@ takes the formatted value: "25.50" in EUR becomes "€25.50",
        // giving "Now €25.50".
        PassbookField field = parcelled(field("{key: 'price', label: 'Price', value: '25.50', currencyCode: 'EUR',"
                + " textAlignment: 'PKTextAlignmentRight', dataDetectorTypes: ['PKDataDetectorTypeLink'], changeMessage: 'Now %@'}"),
                PassbookField.CREATOR);
        assertEquals("Price", field.getLabel());
        assertEquals("Now €25.50", field.getParsedChangeMessage());
        assertEquals(PassbookField.TextAlignment.PKTextAlignmentRight, field.getTextAlignment());
        assertEquals(List.of(PassbookField.DataDetectorTypes.PKDataDetectorTypeLink), field.getDataDetectorTypes());

        // The JSON has no message, so the barcode's message is the serial given as the second
        // argument, "serial-1".
        PassbookBarcode barcode = parcelled(new PassbookBarcode(new JSONObject(
                "{format: 'PKBarcodeFormatQR', messageEncoding: 'iso-8859-1', altText: 'Seat 12A'}"), "serial-1"), PassbookBarcode.CREATOR);
        assertEquals(PassbookBarcode.Format.PKBarcodeFormatQR, barcode.getFormat());
        assertEquals("serial-1", barcode.getMessage());
        assertEquals("Seat 12A", barcode.getAltText());

        PassbookNFC nfc = parcelled(new PassbookNFC(new JSONObject("{message: 'nfc-1'}")), PassbookNFC.CREATOR);
        assertEquals("nfc-1", nfc.getMessage());
        // An absent encryption key reads back as an empty string, not null.
        assertEquals("", nfc.getEncryptionPublicKey());

        PassbookLocation location = parcelled(new PassbookLocation(new JSONObject(
                "{latitude: 52.3105, longitude: 4.7683, relevantText: 'Welcome at the airport'}")), PassbookLocation.CREATOR);
        assertEquals(52.3105, location.getLatitude(), 0);
        assertEquals(4.7683, location.getLongitude(), 0);
        // Absent altitude is null, so it is kept as a boxed value through the parcel.
        assertNull(location.getAltitude());
        assertEquals("Welcome at the airport", location.getRelevantText());

        PassbookBeacon beacon = parcelled(new PassbookBeacon(new JSONObject("{proximityUUID: 'uuid-1', major: 7}")), PassbookBeacon.CREATOR);
        assertEquals("uuid-1", beacon.getProximityUUID());
        // Major comes back as a boxed Short; the absent minor is null.
        assertEquals(Short.valueOf((short) 7), beacon.getMajor());
        assertNull(beacon.getMinor());
        // A beacon without relevantText gets this default text.
        assertEquals("Your pass is relevant here", beacon.getRelevantText());
    }

    @Test
    public void fieldValuesAreFormattedByTheirStyles() throws Exception {
        // With ignoresTimeZone the 18:30 local time in the string is shown as 6:30 whatever the
        // device's zone; the medium date style gives "May 1, 2017". The assertion message is the
        // formatted text.
        String date = field("{key: 'doors', value: '2017-05-01T18:30:00+02:00', dateStyle: 'PKDateStyleMedium',"
                + " timeStyle: 'PKDateStyleShort', ignoresTimeZone: true}").getFormattedValue();
        assertTrue(date, date.startsWith("May 1, 2017") && date.contains("6:30"));
        // A value that is not a date is returned as given despite the time style.
        assertEquals("later", field("{key: 'doors', value: 'later', timeStyle: 'PKDateStyleShort'}").getFormattedValue());
        // JPY has no fraction digits, so 1500 shows as ¥1,500; KWD has three, so 2.5 shows as
        // KWD2.500.
        assertEquals("¥1,500", field("{key: 'price', value: '1500', currencyCode: 'JPY'}").getFormattedValue());
        assertEquals("KWD2.500", field("{key: 'price', value: '2.5', currencyCode: 'KWD'}").getFormattedValue());
        // The percent style multiplies by 100: 0.2 becomes 20%.
        assertEquals("20%", field("{key: 'offer', value: '0.2', numberStyle: 'PKNumberStylePercent'}").getFormattedValue());
        assertEquals("Gate changed to B4", field("{key: 'gate', value: 'B4', changeMessage: 'Gate changed to %@'}").getParsedChangeMessage());
        // Without a changeMessage the parsed message is null.
        assertNull(field("{key: 'seat', value: '12A'}").getParsedChangeMessage());
    }
}
