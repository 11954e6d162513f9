/*
 * Robolectric tests for the pass viewer, PassbookActivity, opened in one of two ways: through the
 * intent that the pass manager's launchViewer starts, or through a VIEW intent with a
 * /pass/pkpass/ address that the viewer fetches itself. Helpers build and set up the activity,
 * flip between the front and back cards, and read menu items, while PassHost.screen turns the
 * visible text into newline-separated lines. The tests cover flipping and navigation, three
 * lifecycle orderings against the fetch (before the menu is prepared, across a re-create, and
 * while in the background), and the error view.
 */
package re.notifica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import java.util.UUID;

import nl.evvevex.kvk.karaoke.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import re.notifica.Notificare;
import re.notifica.R;
import re.notifica.passbook.PassHost;
import re.notifica.passbook.Passbook;
import re.notifica.server.PassRoutes;

/** The pass viewer as the pass manager opens it. */
@RunWith(RobolectricTestRunner.class)
public class PassbookViewerTest {
    /**
     * Text of the error view; the screen then reads exactly this plus one trailing newline.
     */
    private static final String ERROR = "This pass can't be shown.";

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once for the class; every test fetches its pass from PassRoutes addresses on these
        // servers.
        AppHost.startServers();
    }

    private static Activity viewer(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the options menu is
        // prepared before any check.
        Activity activity = Robolectric.buildActivity(PassbookActivity.class, intent).setup().get();
        AppHost.waitUntil(() -> true);
        return activity;
    }

    /** The viewer the manager opens for the pass (null: no pass). */
    private static Activity launched(Passbook pass) {
        Notificare.shared().getPassbookManager().launchViewer(pass);
        // launchViewer starts the viewer from the app context, so the started intent is read from
        // the application's shadow.
        return viewer(shadowOf(PassHost.app()).getNextStartedActivity());
    }

    /** Taps the viewer's flip control (Details on the front, Done on the back). */
    private static void flip(Activity activity) {
        // The front shows Details and the back shows Done, so this one Button flips in both
        // directions.
        PassHost.find(activity.findViewById(android.R.id.content), Button.class).performClick();
        AppHost.waitUntil(() -> true);
    }

    private static boolean offered(Activity activity, int item) {
        // findItem gives null for an item absent from the menu, so every item checked here must
        // exist even when it is hidden.
        return PassHost.menu(activity).findItem(item).isVisible();
    }

    @Test
    public void frontShowsFieldsBackOnRequestAndFrontAgain() throws Exception {
        // PassHost.await turns the manager's callback-based fetch into a returned pass.
        Passbook pass = PassHost.await(cb -> Notificare.shared().getPassbookManager().fetchPassbook(PassRoutes.BOARDING, cb));
        Activity activity = launched(pass);
        String front = PassHost.screen(activity);
        // The front lists label and value lines (gate, origin, destination, passenger), and its
        // text ends with the route value followed by the Details button.
        assertTrue(front, front.startsWith("Gate\nB4\nAmsterdam\nAMS\nLondon\nLHR\nPassenger\nAnna\nBoarding\n"));
        assertTrue(front, front.endsWith(PassRoutes.BOARDING + "\nDetails\n"));
        // A pass just fetched offers adding to the wallet but not removing from it.
        assertTrue(offered(activity, R.id.action_add_to_wallet));
        assertFalse(offered(activity, R.id.action_remove_from_wallet));

        flip(activity);
        String back = "Terms\nBe at the gate on time.\nDone\n";
        assertEquals(back, PassHost.screen(activity));
        // Flipping twice must restore the front text exactly.
        flip(activity);
        assertEquals(front, PassHost.screen(activity));

        flip(activity);
        // Up on the back card flips to the front instead of leaving the viewer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppHost.waitUntil(() -> PassHost.screen(activity).equals(front));
        flip(activity);
        // Back on the back card also returns to the front, and the activity keeps running.
        activity.onBackPressed();
        AppHost.waitUntil(() -> PassHost.screen(activity).equals(front));
        assertFalse(activity.isFinishing());
        // Up on the front card finishes the viewer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /** Opened from a pass address, the pass may be fetched before the menu is prepared. */
    @Test
    public void passAddressFetchedBeforeMenuShowsFront() {
        // The push API's /pass/pkpass/<serial> address makes the viewer fetch the pass itself.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Notificare.shared().getPushApiBaseUrl()
                + "/pass/pkpass/" + PassRoutes.BOARDING), PassHost.app(), PassbookActivity.class);
        // Only create and start run, holding back postCreate, resume and visible, so the fetch can
        // land before the menu is prepared.
        ActivityController<PassbookActivity> controller = Robolectric.buildActivity(PassbookActivity.class, intent).create().start();
        Fragment viewer = controller.get().getSupportFragmentManager().getFragments().get(0);
        // Waiting for the viewer fragment's child ensures the fetched result is in place before
        // the rest of the lifecycle runs.
        AppHost.waitUntil(() -> !viewer.getChildFragmentManager().getFragments().isEmpty());
        // The menu is now prepared with the pass already present, and the add item must still be
        // offered.
        Activity activity = controller.postCreate(null).resume().visible().get();
        AppHost.waitUntil(() -> true);
        assertTrue(PassHost.screen(activity).endsWith(PassRoutes.BOARDING + "\nDetails\n"));
        assertTrue(offered(activity, R.id.action_add_to_wallet));
    }

    /** A re-created viewer shows the card it showed before, once. */
    @Test
    public void recreatedViewerShowsFrontOnce() throws Exception {
        Passbook pass = PassHost.await(cb -> Notificare.shared().getPassbookManager().fetchPassbook(PassRoutes.BOARDING, cb));
        Notificare.shared().getPassbookManager().launchViewer(pass);
        ActivityController<PassbookActivity> controller = Robolectric.buildActivity(PassbookActivity.class,
                shadowOf(PassHost.app()).getNextStartedActivity()).setup();
        String front = PassHost.screen(controller.get());
        // recreate saves state, destroys the activity and rebuilds it; an equal screen shows the
        // front was neither lost nor added twice.
        controller.recreate();
        AppHost.waitUntil(() -> true);
        assertEquals(front, PassHost.screen(controller.get()));
    }

    /** A pass fetched while the viewer is in the background shows when the user returns. */
    @Test
    public void passFetchedInBackgroundShowsOnReturn() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Notificare.shared().getPushApiBaseUrl()
                + "/pass/pkpass/" + PassRoutes.BOARDING), PassHost.app(), PassbookActivity.class);
        ActivityController<PassbookActivity> controller;
        // The pass server answers only once the viewer is in the background.
        synchronized (PassRoutes.class) {
            controller = Robolectric.buildActivity(PassbookActivity.class, intent).setup();
            // State is saved before stop, so the pass arrives after onSaveInstanceState, when a
            // plain fragment commit throws IllegalStateException.
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        Fragment viewer = controller.get().getSupportFragmentManager().getFragments().get(0);
        // Ends once the stopped viewer has added its child fragment for the fetched pass.
        AppHost.waitUntil(() -> !viewer.getChildFragmentManager().getFragments().isEmpty());
        // Restarting and resuming must bring the pass's front on screen.
        Activity activity = controller.restart().resume().get();
        AppHost.waitUntil(() -> true);
        assertTrue(PassHost.screen(activity).endsWith(PassRoutes.BOARDING + "\nDetails\n"));
    }

    @Test
    public void errorViewWithoutPassOrWhenItsFetchFails() {
        // With no pass, the viewer shows only the error text and neither wallet item.
        Activity none = launched(null);
        assertEquals(ERROR + "\n", PassHost.screen(none));
        assertFalse(offered(none, R.id.action_add_to_wallet));
        assertFalse(offered(none, R.id.action_remove_from_wallet));

        // A fresh random serial gives a fetch that fails, so the viewer must fall back to the
        // error view.
        Activity failed = viewer(new Intent(Intent.ACTION_VIEW, Uri.parse(Notificare.shared().getPushApiBaseUrl()
                + "/pass/pkpass/" + UUID.randomUUID()), PassHost.app(), PassbookActivity.class));
        // The failure arrives after setup, so this polls until the screen reads the error text.
        AppHost.waitUntil(() -> PassHost.screen(failed).equals(ERROR + "\n"));
        assertFalse(offered(failed, R.id.action_add_to_wallet));
    }
}
