/*
 * Runs one service through two stops under Robolectric: first with its display still registered,
 * then after that display has been removed from the DisplayManager. Each time it checks that the
 * display is cleared and reads the newest log line under the "CastRemoteDisplay" tag.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

/** Stopping the remote display reports the outcome through zzaa and clears the display. */
@RunWith(RobolectricTestRunner.class)
public class CastRemoteDisplayLocalServiceTest {
    @Test
    public void stopReportsOutcomeAndClearsDisplay() {
        CastRemoteDisplayLocalService service =
                Robolectric.buildService(CastRemoteDisplayLocalService.class).create().get();
        DisplayManager displays = service.getSystemService(DisplayManager.class);
        // The qualifier string gives the added display a 320 by 480 dp size; its id is reused for
        // both starts.
        int id = ShadowDisplayManager.addDisplay("w320dp-h480dp");

        service.startRemoteDisplay(displays.getDisplay(id));
        service.stopRemoteDisplay();
        // Idling the main looper runs the work that the stop posted, before the display and the
        // log are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getDisplay());
        assertEquals("remote display stopped", lastLog());

        service.startRemoteDisplay(displays.getDisplay(id));
        // Removing the display before the stop makes the stop report the unsuccessful result,
        // while it still clears the display.
        ShadowDisplayManager.removeDisplay(id);
        service.stopRemoteDisplay();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getDisplay());
        assertEquals("Unable to stop the remote display, result unsuccessful", lastLog());
    }

    private static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CastRemoteDisplay");
        // Reads the newest entry; with no logs for the tag, get(-1) throws.
        return logs.get(logs.size() - 1).msg;
    }
}
