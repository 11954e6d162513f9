/*
 * Tests the device lifecycle with the push service: registration at launch with transport GCM, a
 * new registration after a token refresh that drops the old token, and the Unregister action,
 * which removes the device from the server and clears the device id.
 */
package re.notifica.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

import nl.evvevex.kvk.karaoke.AppHost;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import re.notifica.Notificare;
import re.notifica.SdkHost;

@RunWith(RobolectricTestRunner.class)
public class RegistrationServiceTest {
    @BeforeClass
    public static void servers() throws Exception {
        AppHost.startServers();
    }

    /** Registered at launch, again on a token refresh, removed on unregistration. */
    @Test
    public void registersRefreshesAndUnregisters() throws Exception {
        // The server's devices, keyed by push token.
        Map<String, JSONObject> devices = SdkHost.server().devices;
        String token = SdkHost.register(null);
        assertEquals("GCM", devices.get(token).getString("transport"));

        // The push service rotates the token and tells the app.
        FirebaseInstanceId.getInstance().deleteToken(Notificare.shared().getProperties().getProperty("gcmSender"), "FCM");
        // Calling onTokenRefresh directly stands in for the system's callback once the old token
        // is deleted.
        Robolectric.buildService(InstanceIDService.class).create().get().onTokenRefresh();
        String refreshed = SdkHost.register(token);
        assertFalse(devices.containsKey(token));

        // The Unregister action is sent to RegistrationService as a started service.
        SdkHost.app().startService(new Intent(SdkHost.app(), RegistrationService.class).setAction("re.notifica.intent.action.gcm.Unregister"));
        AppHost.waitUntil(() -> {
            // Each poll first runs the started services, then checks whether the device id is
            // cleared.
            SdkHost.runStartedServices();
            return Notificare.shared().getDeviceId() == null;
        });
        assertFalse(devices.containsKey(refreshed));
    }
}
