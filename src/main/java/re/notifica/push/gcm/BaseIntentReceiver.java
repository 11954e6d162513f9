package re.notifica.push.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.passbook.Passbook;
import re.notifica.util.Log;

/**
 * Base receiver for every broadcast the SDK sends to the app. Subclasses override only the
 * callbacks they need; the dispatch in onReceive is final, so the mapping from action string to
 * callback cannot be changed. Every unhandled callback only logs.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {

    /**
     * Upper bound on the number of actions attached when action categories are off. An alert with
     * more actions than this gets no action buttons at all, not a truncated set. It does not limit
     * the category path, which has its own cap of two.
     */
    public static int MAX_ACTION_SIZE = 3;

    private static final String TAG = BaseIntentReceiver.class.getSimpleName();

    /**
     * Final so that the action-to-callback mapping and the extras each callback receives stay
     * fixed. Unknown actions fall through the switch and are ignored.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);

        // Broadcasts without an action carry nothing to dispatch on, and a null switch subject
        // would throw.
        if (action == null) {
            return;
        }

        switch (action) {
            case "re.notifica.intent.action.Ready":
                // Subclasses may read application info in onReady, so the callback is held back
                // until that info is fetched. An early ready broadcast is only logged and not
                // retried here.
                if (Notificare.shared().getApplicationInfo() != null) {
                    onReady();
                } else {
                    Log.w(TAG, "ready intent was called before applicationInfo was fetched");
                }
                break;

            case "re.notifica.intent.action.NotificationReceived":
                String alert = intent.getStringExtra("re.notifica.intent.extra.Alert");
                Boolean isSystem = intent.getBooleanExtra("re.notifica.intent.extra.System", false);

                // System pushes never reach the regular received callbacks. With a SystemType they
                // go to onSystemNotificationReceived; without one they only trigger a refresh of
                // the SDK state.
                if (isSystem) {
                    Log.d(TAG, "System push received");
                    if (intent.getStringExtra("re.notifica.intent.extra.SystemType") != null) {
                        onSystemNotificationReceived(
                                intent.getStringExtra("re.notifica.intent.extra.SystemType"),
                                intent.getExtras()
                        );
                    } else {
                         Notificare.shared().refresh();
                    }
                } else {
                    String notificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");
                    String inboxId = intent.getStringExtra("re.notifica.intent.extra.InboxItemId");
                    Log.d(TAG, "Notification received: " + alert);

                    if (intent.hasExtra("re.notifica.intent.extra.Notification")) {
                        Log.d(TAG, "Notification was already fetched");
                    }

                    Bundle extras = intent.getExtras();
                    // Both overloads run on every regular push, the three-argument one first.
                    // Overriding both means handling each push twice.
                    onNotificationReceived(alert, notificationId, extras);
                    onNotificationReceived(alert, notificationId, inboxId, extras);
                }
                break;

            case "re.notifica.intent.action.NotificationOpened":
                String alertOpened = intent.getStringExtra("re.notifica.intent.extra.Alert");
                String notificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");
                String inboxItemId = intent.getStringExtra("re.notifica.intent.extra.InboxItemId");
                Log.d(TAG, "Notification opened: " + intent.getStringExtra("re.notifica.intent.extra.NotificationId"));

                if (intent.hasExtra("re.notifica.intent.extra.Notification")) {
                    Log.d(TAG, "Notification was already fetched");
                }

                Bundle extras = intent.getExtras();

                // A text reply typed into a notification action arrives as a RemoteInput result,
                // not as a plain extra. It is copied into the extras under the same TextReply key
                // that generateNotification registers the RemoteInput with, so callbacks find it
                // in one place.
                Bundle remoteResults = RemoteInput.getResultsFromIntent(intent);
                if (remoteResults != null) {
                    // An intent with no extras still needs a bundle to carry the reply.
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    CharSequence text = remoteResults.getCharSequence("re.notifica.intent.extra.TextReply");
                    extras.putCharSequence("re.notifica.intent.extra.TextReply", text);
                }

                // As with received pushes, both opened overloads run in order, three-argument
                // first.
                onNotificationOpened(alertOpened, notificationId, extras);
                onNotificationOpened(alertOpened, notificationId, inboxItemId, extras);

                break;

            case "re.notifica.intent.action.NotificationOpenRegistered":
                // The callback needs the full notification object, so the broadcast is dropped
                // when that parcelable is absent. A missing handled flag reads as false.
                if (intent.hasExtra("re.notifica.intent.extra.Notification")) {
                    NotificareNotification notification = intent.getParcelableExtra("re.notifica.intent.extra.Notification");
                    onNotificationOpenRegistered(notification,
                            intent.getBooleanExtra("re.notifica.intent.extra.NotificationHandled", false));
                }
                break;

            case "re.notifica.intent.action.NotificationDeleted":
                String deletedNotificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");
                String deletedInboxItemId = intent.getStringExtra("re.notifica.intent.extra.InboxItemId");
                Log.d(TAG, "Notification deleted: " + deletedNotificationId);

                // Both deleted overloads run, the single-id one first. The inbox item id may be
                // null.
                onNotificationDeleted(deletedNotificationId);
                onNotificationDeleted(deletedNotificationId, deletedInboxItemId);

                break;

            case "re.notifica.intent.action.RelevanceNotificationOpened":
                Log.d(TAG, "PassbookRelevance notification opened");
                Bundle relevanceBundle = intent.getExtras();
                // The callbacks take a non-null passbook, so each passbook branch only dispatches
                // when the parcelable is present.
                Passbook relevancePassbook = relevanceBundle.getParcelable("re.notifica.intent.extra.Passbook");
                if (relevancePassbook != null) {
                    onRelevanceNotificationOpened(relevancePassbook);
                }

                break;

            case "re.notifica.intent.action.RelevanceNotificationDeleted":
                Log.d(TAG, "PassbookRelevance notification deleted");
                Bundle relevanceDeletedBundle = intent.getExtras();
                Passbook relevanceDeletedPassbook = relevanceDeletedBundle.getParcelable("re.notifica.intent.extra.Passbook");

                if (relevanceDeletedPassbook != null) {
                    onRelevanceNotificationDeleted(relevanceDeletedPassbook);
                }
                break;

            case "re.notifica.intent.action.PassbookUpdateNotificationOpened":
                Log.d(TAG, "PassbookUpdate notification opened");
                Bundle updateOpenedBundle = intent.getExtras();
                Passbook updateOpenedPassbook = updateOpenedBundle.getParcelable("re.notifica.intent.extra.Passbook");
                if (updateOpenedPassbook != null) {
                    onPassbookUpdateNotificationOpened(updateOpenedPassbook);
                }

                break;

            case "re.notifica.intent.action.PassbookUpdateNotificationDeleted":
                Log.d(TAG, "PassbookUpdate notification deleted");
                Bundle updateDeletedBundle = intent.getExtras();
                Passbook updateDeletedPassbook = updateDeletedBundle.getParcelable("re.notifica.intent.extra.Passbook");
                if (updateDeletedPassbook != null) {
                    onPassbookUpdateNotificationDeleted(updateDeletedPassbook);
                }

                break;

            case "re.notifica.intent.action.RegistrationFinished":
                String deviceId = intent.getStringExtra("re.notifica.intent.extra.DeviceId");
                // Registration is only reported when a device id came with it.
                if (deviceId != null) {
                    onRegistrationFinished(deviceId);
                }

                break;

            case "re.notifica.intent.action.UnregistrationFinished":
                onUnregistrationFinished();
                break;

            case "re.notifica.intent.action.CustomAction":
                onActionReceived(intent.getData());
                break;

            case "re.notifica.intent.action.UrlClicked":
                onUrlClicked(intent.getData(), intent.getExtras());
                break;

            case "re.notifica.intent.action.LocationUpdated":
                // Location broadcasts without a LocationResult are ignored. So are results with no
                // last location.
                if (LocationResult.hasResult(intent)) {
                    LocationResult locationResult = LocationResult.extractResult(intent);
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        onLocationUpdateReceived(location);
                    }
                }
                break;

            case "re.notifica.intent.action.GeofenceTransition":
                GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

                // A failed geofencing event is only logged. No region callback runs for it.
                if (geofencingEvent.hasError()) {
                    Log.w(TAG, "geofencing error: " + geofencingEvent.getErrorCode());
                } else {
                    int geofenceTransition = geofencingEvent.getGeofenceTransition();
                    List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                    // Only enter and exit are dispatched; any other transition type is dropped.
                    // The triggering list is passed through as is, possibly empty.
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        onRegionEnter(triggeringGeofences);
                    } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        onRegionExit(triggeringGeofences);
                    }

                }
                break;

            case "re.notifica.intent.action.BeaconTransition":
                // A missing transition extra reads as 0 and so dispatches as an enter. Values
                // other than 0 and 1 are ignored. The beacon itself may be null if the extra is
                // absent.
                int beaconTransition = intent.getIntExtra("re.notifica.intent.extra.BeaconTransition", 0);
                NotificareBeacon beacon = intent.getParcelableExtra("re.notifica.intent.extra.Beacon");

                // 0 means enter, 1 means exit
                if (beaconTransition == 0) {
                    onBeaconRegionEnter(beacon);
                } else if (beaconTransition == 1) {
                    onBeaconRegionExit(beacon);
                }

                break;

            case "re.notifica.intent.action.BeaconRanging":
                List<NotificareBeacon> rangedBeacons = intent.getParcelableArrayListExtra("re.notifica.intent.extra.Beacons");
                onRangingBeacons(rangedBeacons);
                break;

            case "re.notifica.intent.action.PassbookRelevance":
                Passbook passbook = intent.getParcelableExtra("re.notifica.intent.extra.Passbook");
                // A missing relevance flag reads as false, so the broadcast is treated as
                // relevance ended.
                Boolean relevance = intent.getBooleanExtra("re.notifica.intent.extra.PassbookRelevance", false);

                if (passbook != null) {
                    if (relevance) {
                        onPassbookRelevanceStarted(passbook, intent.getStringExtra("re.notifica.intent.extra.RelevanceText"));
                    } else {
                        onPassbookRelevanceEnded(passbook);
                    }
                }
                break;

            case "re.notifica.intent.action.PassbookUpdate":
                Passbook updatePassbook = intent.getParcelableExtra("re.notifica.intent.extra.Passbook");
                String updateText = intent.getStringExtra("re.notifica.intent.extra.UpdateText");

                // Both the passbook and the update text are required. The broadcast is dropped if
                // either is missing.
                if (updatePassbook != null && updateText != null) {
                    onPassbookUpdated(updatePassbook, updateText);
                }
                break;

            case "re.notifica.intent.action.Error":
                onRegistrationError(intent.getStringExtra("re.notifica.intent.extra.ErrorMessage"));
                break;

            case "re.notifica.intent.action.ServicesError":
                // A missing error code reads as 0.
                onServicesError(intent.getIntExtra("re.notifica.intent.extra.ErrorCode", 0));
                break;
        }
    }

    // -----------------------------------------------------------
    // Callbacks. Override the ones you need.
    // -----------------------------------------------------------

    /**
     * Called when Notificare is ready to be used.
     *
     * Override this method to handle Notificare ready intents.
     */
    public void onReady() {
        Log.i(TAG, "Notificare is ready, please override onReady if you want to receive these intents");
    }

    /**
     * Called when a notification has been received, but was not yet opened.
     *
     * Override this method to handle notification received intents.
     *
     * @param message the display message for the notification
     * @param id the notification id
     * @param extras the intent extras
     */
    public void onNotificationReceived(String message, String id, Bundle extras) {
    }

    /**
     * Called when a notification has been received, but was not yet opened.
     *
     * Override this method to handle notification received intents.
     *
     * @param message the display message for the notification
     * @param id the id of the notification
     * @param inboxId the inbox item id, if applicable
     * @param extras the intent extras
     */
    public void onNotificationReceived(String message, String id, @Nullable String inboxId, Bundle extras) {
        Log.i(TAG, "Notification received, please override onNotificationReceived if you want to receive these intents");
    }

    /**
     * System pushes land here instead of onNotificationReceived. Override it to act on a system
     * type.
     */
    public void onSystemNotificationReceived(String systemType, Bundle extras) {
        Log.i(TAG, "Notification received, please override onNotificationReceived if you want to recieve these intents");
    }

    /**
     * Called when a notification was opened.
     *
     * Override this method to handle notification opened intents.
     *
     * @param message the display message for the notification
     * @param id the notification id
     * @param extras the intent extras, including a text reply if one was given
     */
    public void onNotificationOpened(String message, String id, Bundle extras) {
    }

    /**
     * Called when a notification was opened.
     *
     * Override this method to handle notification opened intents.
     *
     * @param message the display message for the notification
     * @param id the id of the notification
     * @param inboxId the inbox item id, if applicable
     * @param extras the intent extras, including a text reply if one was given
     */
    public void onNotificationOpened(String message, String id, @Nullable String inboxId, Bundle extras) {
        Log.i(TAG, "Notification opened, please override onNotificationOpened if you want to receive these intents");
    }

    /**
     * Called when the passbook corresponding to a relevance notification was opened.
     *
     * Override this method to handle PassbookRelevance notification opened intents.
     *
     * @param passbook the passbook for this relevance notification
     */
    public void onRelevanceNotificationOpened(Passbook passbook) {
        Log.i(TAG, "PassbookRelevance notification opened, please override onRelevanceNotificationOpened if you want to receive these intents");
    }

    /**
     * Called when the passbook for a passbook update notification was opened.
     *
     * Override this method to handle PassbookUpdate notification opened intents.
     *
     * @param passbook the passbook for this PassbookUpdate notification
     */
    public void onPassbookUpdateNotificationOpened(Passbook passbook) {
        Log.i(TAG, "PassbookUpdate notification opened, please override onPassbookUpdateNotificationOpened if you want to receive these intents");
    }

    /**
     * Called when a notification open was registered.
     *
     * @param notification the opened notification object
     * @param handled whether the Notificare SDK was able to handle it.
     */
    public void onNotificationOpenRegistered(NotificareNotification notification, Boolean handled) {
        Log.i(TAG, "Notification open was registered, please override onNotificationOpenRegistered if you want to receive these intents");
    }

    /**
     * Called when a notification was deleted.
     *
     * Override this method to handle notification deleted intents.
     *
     * @param id the notification id
     */
    public void onNotificationDeleted(String id) {
    }

    /**
     * Called when a notification was deleted.
     *
     * Override this method to handle notification deleted intents.
     *
     * @param id the id of the notification
     * @param inboxId the inbox item id, if applicable
     */
    public void onNotificationDeleted(String id, @Nullable String inboxId) {
        Log.i(TAG, "Notification deleted, please override onNotificationDeleted if you want to receive these intents");
    }

    /**
     * Called when the notification corresponding to a relevance notification was deleted.
     *
     * Override this method to handle PassbookRelevance notification deleted intents.
     *
     * @param passbook the passbook for this relevance notification
     */
    public void onRelevanceNotificationDeleted(Passbook passbook) {
        Log.i(TAG, "PassbookRelevance notification deleted, please override onRelevanceNotificationDeleted if you want to receive these intents");
    }

    /**
     * Called when the notification corresponding to a passbook update was deleted.
     *
     * Override this method to handle PassbookUpdate notification deleted intents.
     *
     * @param passbook the passbook for this PassbookUpdate notification
     */
    public void onPassbookUpdateNotificationDeleted(Passbook passbook) {
        Log.i(TAG, "PassbookUpdate notification deleted, please override onPassbookUpdateNotificationDeleted if you want to receive these intents");
    }

    /**
     * Called when the registration was finished successfully.
     *
     * Override this method to handle registration finished intents.
     *
     * @param deviceId the new device id
     */
    public void onRegistrationFinished(String deviceId) {
        Log.i(TAG, "Registration finished, please override onRegistrationFinished if you want to receive these intents");
    }

    /**
     * Called when the unregistration was finished successfully.
     *
     * Override this method to handle unregistration finished intents.
     */
    public void onUnregistrationFinished() {
        Log.i(TAG, "Unregistration finished, please override onUnregistrationFinished if you want to receive these intents");
    }

    /**
     * Called when the registration failed.
     *
     * Override this method to handle registration error intents.
     *
     * @param errorMessage the error message
     */
    public void onRegistrationError(String errorMessage) {
        Log.i(TAG, "Registration failed, please override onRegistrationError if you want to receive these intents");
    }

    /**
     * Called when custom actions are triggered.
     *
     * Override this method to handle custom actions received intents.
     *
     * @param uri the url for the triggered action
     */
    public void onActionReceived(Uri uri) {
        Log.i (TAG, "Action received, please override onActionReceived if you want to receive these intents");
    }

    /**
     * Called when an url was clicked.
     *
     * Override this method to handle url intents.
     *
     * @param uri the url
     * @param extras Any Extras that came with the URL.
     */
    public void onUrlClicked(Uri uri, Bundle extras) {
        Log.i (TAG, "URL clicked, please override onUrlClicked if you want to receive these intents");
    }

    /**
     * Called when location is updated.
     *
     * Override this method to handle location updated intents.
     *
     * @param location the new location.
     */
    public void onLocationUpdateReceived(Location location) {
        Log.i (TAG, "Location update received, please override onLocationUpdateReceived if you want to receive these intents");
    }

    /**
     * Called when an enter region intent was received. This is called even if
     * the actual broadcast didn't have any regions
     *
     * Override this method to handle enter region intents.
     *
     * @param enteredRegions the regions that were entered
     */
    public void onRegionEnter(List<Geofence> enteredRegions) {
        Log.i(TAG, "Region enter received, please override onRegionEnter if you want to receive these intents");
    }

    /**
     * Called when an exit region intent was received. This is called even if
     * the actual broadcast didn't have any regions
     *
     * Override this method to handle exit region intents.
     *
     * @param exitedRegions the regions that were exited
     */
    public void onRegionExit(List<Geofence> exitedRegions) {
        Log.i (TAG, "Region exit received, please override onRegionExit if you want to receive these intents");
    }

    /**
     * Called when a beacon region was entered
     *
     * Override this method to handle beacon region enter intents.
     *
     * @param beacon the beacon
     */
    public void onBeaconRegionEnter(NotificareBeacon beacon) {
        Log.i (TAG, "Beacon enter received, please override onBeaconEnter if you want to receive these intents");
    }

    /**
     * Called when a beacon region was exited
     *
     * Override this method to handle beacon region exit intents.
     *
     * @param beacon the beacon
     */
    public void onBeaconRegionExit(NotificareBeacon beacon) {
        Log.i (TAG, "Beacon exit received, please override onBeaconExit if you want to receive these intents");
    }

    /**
     * A list of beacons being currently ranged
     *
     * Override this method to handle beacon ranging intents.
     *
     * @param beacons beacons being ranged
     */
    public void onRangingBeacons(List<NotificareBeacon> beacons) {
        Log.i (TAG, "Ranging beacons received, please override onRangingBeacons if you want to receive these intents");
    }

    /**
     * Called when a Passbook started being relevant
     *
     * Override this method if you want to receive relevance started intents
     *
     * @param passbook the passbook
     * @param message the relevance message
     */
    public void onPassbookRelevanceStarted(Passbook passbook, String message) {
        Log.i (TAG, "Passbook relevance started, please override onPassbookRelevanceStarted if you want to receive these intents");
    }

    /**
     * Called when a Passbook stops being relevant
     *
     * Override this method if you want to receive relevance ended intents
     *
     * @param passbook the passbook
     */
    public void onPassbookRelevanceEnded(Passbook passbook) {
        Log.i (TAG, "Passbook relevance ended, please override onPassbookRelevanceEnded if you want to receive these intents");
    }

    /**
     * Called when a Passbook has been updated
     *
     * Override this method if you want to receive Passbook updated intents
     *
     * @param passbook the passbook
     * @param message the update message
     */
    public void onPassbookUpdated(Passbook passbook, String message) {
        Log.i (TAG, "Passbook updated, please override onPassbookUpdated if you want to receive these intents");
    }

    /**
     * Called when a services error intent was received.
     *
     * Override this method if you want to react to services errors.
     *
     * @param code the error code
     */
    public void onServicesError(int code) {
        Log.i (TAG, "Services error received, please override onServicesError if you want to receive these intents");
    }

    // ------------------------------------------------
    // Utility methods to help you write your own intent receivers. You normally don't need to override these ones.
    // ------------------------------------------------

    /**
     * Generates a notification to be opened by the user based on the extras of the intent.
     *
     * Override buildTaskStack if you want to customize the task stack that the Notificare
     * SDK will use.
     *
     * Override generateNotification if you want to customize the notification that the Notificare
     * SDK will display.
     *
     * Override handleDefaultOpenNotification if you want to never go to the Activity that
     * Notificare would navigated by default
     *
     * @param extras the intent extras, pass the intent extras
     */
    protected void generateNotification(Bundle extras) {
        // The overloads below all funnel into the seven-argument version. Defaults: no
        // notification object, no inbox id, the NotificationOpened action, the SDK small icon, no
        // picture and no large icon.
        generateNotification(null, extras);
    }

    /**
     * Generates a notification to be opened by the user based on the extras of the intent.
     *
     * Override buildTaskStack if you want to customize the task stack that the Notificare
     * SDK will use.
     *
     * Override generateNotification if you want to customize the notification that the Notificare
     * SDK will display.
     *
     * Override handleDefaultOpenNotification if you want to never go to the Activity that
     * Notificare would navigated by default
     *
     * @param notification the notification information
     * @param extras the intent extras, pass the intent extras
     */
    protected void generateNotification(@Nullable NotificareNotification notification, Bundle extras) {
        generateNotification(notification, null, extras);
    }

    /**
     * Generates a notification to be opened by the user based on the extras of the intent.
     *
     * Override buildTaskStack if you want to customize the task stack that the Notificare
     * SDK will use.
     *
     * Override generateNotification if you want to customize the notification that the Notificare
     * SDK will display.
     *
     * Override handleDefaultOpenNotification if you want to never go to the Activity that
     * Notificare would navigated by default
     *
     * @param notification the notification information
     * @param inbox the inbox item id, if applicable
     * @param extras the intent extras, pass the intent extras
     *
     */
    protected void generateNotification(@Nullable NotificareNotification notification, @Nullable String inbox, Bundle extras) {
        generateNotification("re.notifica.intent.action.NotificationOpened", notification, inbox, extras);
    }

    /**
     * Generates a notification to be opened by the user based on the extras of the intent.
     *
     * Override buildTaskStack if you want to customize the task stack that the Notificare
     * SDK will use.
     *
     * Override generateNotification if you want to customize the notification that the Notificare
     * SDK will display.
     *
     * Override handleDefaultOpenNotification if you want to never go to the Activity that
     * Notificare would navigated by default
     *
     * @param notification the notification information
     * @param inbox the inbox item id, if applicable
     * @param extras the intent extras, pass the intent extras
     * @param bitmap the attached image. Pass null if you don't have one.
     *
     */
    protected void generateNotification(@Nullable NotificareNotification notification, @Nullable String inbox, Bundle extras, Bitmap bitmap) {
        generateNotification("re.notifica.intent.action.NotificationOpened", notification, inbox, extras, bitmap);
    }

    /**
     * Generates a notification to be opened by the user based on the extras of the intent.
     *
     * Override buildTaskStack if you want to customize the task stack that the Notificare
     * SDK will use.
     *
     * Override generateNotification if you want to customize the notification that the Notificare
     * SDK will display.
     *
     * Override handleDefaultOpenNotification if you want to never go to the Activity that
     * Notificare would navigated by default
     *
     * @param intentAction which intent action to use
     * @param notification the notification information
     * @param inbox the inbox item id, if applicable
     * @param extras the intent extras, pass the intent extras
     *
     */
    protected void generateNotification(String intentAction, @Nullable NotificareNotification notification, @Nullable String inbox, Bundle extras) {
        // The small icon is taken from the SDK settings when the caller gives none.
        generateNotification(intentAction, Notificare.shared().getSmallIcon(), notification, inbox, extras);
    }

    /**
     * Generates a notification to be opened by the user based on the extras of the intent.
     *
     * Override buildTaskStack if you want to customize the task stack that the Notificare
     * SDK will use.
     *
     * Override generateNotification if you want to customize the notification that the Notificare
     * SDK will display.
     *
     * Override handleDefaultOpenNotification if you want to never go to the Activity that
     * Notificare would navigated by default
     *
     * @param intentAction which intent action to use
     * @param notification the notification information
     * @param inbox the inbox item id, if applicable
     * @param extras the intent extras, pass the intent extras
     * @param bitmap the bitmap to attach. Pass null if you don't have one.
     *
     */
    protected void generateNotification(String intentAction, @Nullable NotificareNotification notification, @Nullable String inbox, Bundle extras, Bitmap bitmap) {
        generateNotification(intentAction, Notificare.shared().getSmallIcon(), notification, inbox, extras, bitmap, null);
    }

    /**
     * Generates a notification to be opened by the user based on the extras of the intent.
     *
     * Override buildTaskStack if you want to customize the task stack that the Notificare
     * SDK will use.
     *
     * Override generateNotification if you want to customize the notification that the Notificare
     * SDK will display.
     *
     * Override handleDefaultOpenNotification if you want to never go to the Activity that
     * Notificare would navigated by default
     *
     * @param intentAction which intent action to use
     * @param icon which icon to display
     * @param notification the notification information
     * @param inbox the inbox item id, if applicable
     * @param extras the intent extras, pass the intent extras
     *
     */
    protected void generateNotification(String intentAction, int icon, @Nullable NotificareNotification notification, @Nullable String inbox, Bundle extras) {
        generateNotification(intentAction, icon, notification, inbox, extras, null, null);
    }

    /**
     * Generates a notification to be opened by the user based on the extras of the intent.
     *
     * Override buildTaskStack if you want to customize the task stack that the Notificare
     * SDK will use.
     *
     * Override generateNotification if you want to customize the notification that the Notificare
     * SDK will display.
     *
     * Override handleDefaultOpenNotification if you want to never go to the Activity that
     * Notificare would navigated by default
     *
     * @param intentAction which intent action to use
     * @param icon which icon to display
     * @param notification the notification information
     * @param inbox the inbox item id, if applicable
     * @param extras the intent extras, pass the intent extras
     * @param bitmap the bitmap to attach. Pass null if you don't have one.
     * @param largeIcon the large icon to attach. Pass null if you don't have one.
     *
     */
    protected void generateNotification(String intentAction, int icon, @Nullable NotificareNotification notification, @Nullable String inbox, Bundle extras, @Nullable Bitmap bitmap, @Nullable Bitmap largeIcon) {

        // Builds and posts one notification. Tapping it broadcasts intentAction back to the app's
        // intent receiver; dismissing it broadcasts the matching deleted action. Both carry the
        // original push extras.
        long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        notificationIntent.setAction(intentAction);
        // The inbox id is put first, so a key of the same name in extras overrides it when
        // putExtras runs.
        notificationIntent.putExtra("re.notifica.intent.extra.InboxItemId", inbox);
        notificationIntent.putExtras(extras);

        if (notification != null) {
            // Carrying the full notification spares the opened handler a fetch; onReceive logs
            // when it is present.
            notificationIntent.putExtra("re.notifica.intent.extra.Notification", notification);
        }

        // Each PendingIntent takes a fresh request code from the SDK sequence. Intents that differ
        // only in extras would otherwise collapse onto one PendingIntent. FLAG_CANCEL_CURRENT
        // drops any earlier PendingIntent that still matches, so the newest extras are used.
        PendingIntent intent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent deleteIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());

        // A relevance notification must report its dismissal as a relevance deletion, which
        // onReceive routes to onRelevanceNotificationDeleted. Every other action reports a plain
        // notification deletion.
        if (intentAction.equals("re.notifica.intent.action.RelevanceNotificationOpened")) {
            deleteIntent.setAction("re.notifica.intent.action.RelevanceNotificationDeleted");
        } else {
            deleteIntent.setAction("re.notifica.intent.action.NotificationDeleted");
        }

        // The delete intent gets the same extras as the open intent, including the inbox id and
        // notification object. onReceive can then report both ids on deletion.
        deleteIntent.putExtras(notificationIntent.getExtras());
        PendingIntent delIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(Notificare.shared().getApplicationContext())
                .setAutoCancel(Notificare.shared().getAutoCancel())
                .setSmallIcon(icon)
                .setContentText(notificationIntent.getStringExtra("re.notifica.intent.extra.Alert"))
                .setWhen(when)
                .setContentIntent(intent)
                .setDeleteIntent(delIntent)
                .setTicker(notificationIntent.getStringExtra("re.notifica.intent.extra.Alert"));

        // Falls back to the application name when there is no notification object or it has no
        // title.
        if (notification != null && notification.getTitle() != null) {
            builder.setContentTitle(notification.getTitle());
        } else {
            builder.setContentTitle(Notificare.shared().getApplicationName());
        }

        if (Notificare.shared().wantsNotificationAccentColor()) {
            builder.setColor(Notificare.shared().getNotificationAccentColor());
        }

        // With an image, the picture style is used and the alert becomes its summary. Without one,
        // big text shows the full alert, with the subtitle as summary when there is one.
        if (bitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                    .setSummaryText(notificationIntent.getStringExtra("re.notifica.intent.extra.Alert"))
                    .bigPicture(bitmap);

            builder.setStyle(style);
        } else {
            // Generate notification body for big text style
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

            if (notification != null && notification.getSubtitle() != null) {
                style.setSummaryText(notification.getSubtitle());
            }

            style.bigText(notificationIntent.getStringExtra("re.notifica.intent.extra.Alert"));

            builder.setStyle(style);
        }

        NotificationCompat.WearableExtender wearableStyle = new NotificationCompat.WearableExtender();

        if (notification != null) {
            // Two exclusive action modes. With action categories, buttons follow the configured
            // category. Without them, only alert-type notifications get buttons, each one for an
            // action in the list.
            if (Notificare.shared().getUseActionCategories()) {
                ArrayList<NotificareAction> actions = notification.getActions();

                // The category must be named on the notification and known to the SDK, and the
                // notification must carry actions. Otherwise no buttons are added.
                if (notification.getActionCategory() != null && Notificare.shared().hasActionCategory(notification.getActionCategory()) && actions != null) {

                    JSONObject category = (JSONObject) Notificare.shared().getApplicationInfo().getActionCategories().get(notification.getActionCategory());

                    try {
                        // The category's actions array only sets how many slots to fill. The
                        // actions themselves are taken by position from the notification's own
                        // list.
                        JSONArray actionsOrder = category.getJSONArray("actions");
                        // At most two actions are shown, plus an optional "more" button
                        for (int i = 0; i < actionsOrder.length(); i++) {
                            // Slots 0 and 1 become buttons. On reaching slot 2 the loop adds the
                            // optional more button and stops. For example, a category listing four
                            // actions yields the first two notification actions and then, if
                            // enabled, the more button.
                            if (i < 2) {
                                // A slot past the end of the notification's action list stays
                                // empty.
                                NotificareAction action = i < actions.size() ? actions.get(i) : null;

                                if (action != null) {

                                    Intent actionIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                                    actionIntent.setAction("re.notifica.intent.action.NotificationOpened");
                                    actionIntent.putExtra("re.notifica.intent.extra.Action", action);
                                    // The push extras are added after the Action extra. A key of
                                    // the same name in the push extras would override it.
                                    actionIntent.putExtras(notificationIntent.getExtras());

                                    // The phone action and the wearable action are built
                                    // separately. Only the phone one can get a RemoteInput below;
                                    // the wearable copy never offers a reply.
                                    NotificationCompat.Action wearableAction = new NotificationCompat.Action.Builder(0, action.getLocalizedLabel(Notificare.shared().getApplicationContext()), PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT)).build();
                                    NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(0, action.getLocalizedLabel(Notificare.shared().getApplicationContext()), PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                                    // Only keyboard actions that do not also use the camera get an
                                    // inline text reply. Its result key must match the TextReply
                                    // key read in onReceive.
                                    if (action.getKeyboard() && !action.getCamera()) {
                                        RemoteInput remoteInput = new RemoteInput.Builder("re.notifica.intent.extra.TextReply").setLabel(action.getLocalizedLabel(Notificare.shared().getApplicationContext())).build();
                                        actionBuilder.addRemoteInput(remoteInput);
                                    }

                                    builder.addAction(actionBuilder.build());
                                    wearableStyle.addAction(wearableAction);
                                }

                            } else {
                                if (Notificare.shared().getShowMoreActionsButton() && actionsOrder.length() > 2) {
                                    // The more button reuses the content intent, so tapping it
                                    // opens the notification just like tapping its body.
                                    builder.addAction(0, Notificare.shared().getApplicationContext().getString(R.string.notificare_action_title_intent_more), intent);
                                }

                                break;
                            }
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "could not parse notification actions for notificationManager", e);

                    }
                }
            } else {
                if (notification.getType().equals(NotificareNotification.TYPE_ALERT)) {
                    ArrayList<NotificareAction> actions = notification.getActions();
                    // Zero actions, or more than MAX_ACTION_SIZE, add no buttons. With the default
                    // of 3, an alert with four actions shows none.
                    if (actions != null && actions.size() > 0 && actions.size() <= MAX_ACTION_SIZE) {
                        for (NotificareAction action : actions) {
                            Intent actionIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                            actionIntent.setAction("re.notifica.intent.action.NotificationOpened");
                            actionIntent.putExtra("re.notifica.intent.extra.Action", action);
                            actionIntent.putExtras(notificationIntent.getExtras());
                            builder.addAction(0, action.getLocalizedLabel(Notificare.shared().getApplicationContext()), PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                        }
                    }
                }
            }
        }

        // The wearable extender is applied even when it holds no actions.
        builder.extend(wearableStyle);

        // Handle sounds
        String sound = notificationIntent.getStringExtra("re.notifica.intent.extra.Sound");

        if (sound != null) {
            // The literal "default" selects the system default sound. Any other value is looked up
            // as a raw resource name in the app package.
            if (sound.equals("default")) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            } else {
                int soundId = Notificare.shared().getApplicationContext().getResources().getIdentifier(notificationIntent.getStringExtra("re.notifica.intent.extra.Sound"), "raw", Notificare.shared().getApplicationContext().getPackageName());
                if (soundId != 0) {
                    builder.setSound(Uri.parse("android.resource://" + Notificare.shared().getApplicationContext().getPackageName() + "/" + soundId));
                }
            }
        }

        // A per-push lights colour takes precedence over the SDK default. Per-push on and off
        // durations fall back to the SDK defaults when absent.
        if (notificationIntent.getStringExtra("re.notifica.intent.extra.LightsColor") != null) {

            try {

                // Color.parseColor throws IllegalArgumentException for unrecognised strings. The
                // catch only drops the lights, and the notification is still posted.
                int color = Color.parseColor(notificationIntent.getStringExtra("re.notifica.intent.extra.LightsColor"));
                int lightsOn = notificationIntent.getIntExtra("re.notifica.intent.extra.LightsOn", Notificare.shared().getDefaultLightsOn());
                int lightsOff = notificationIntent.getIntExtra("re.notifica.intent.extra.LightsOff", Notificare.shared().getDefaultLightsOff());

                builder.setLights(color, lightsOn, lightsOff);

            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Color " + notificationIntent.getStringExtra("re.notifica.intent.extra.LightsColor") + " could not be parsed");
            }

        } else if (Notificare.shared().getDefaultLightsColor() != null) {

            try {

                int color = Color.parseColor(Notificare.shared().getDefaultLightsColor());

                builder.setLights(color, Notificare.shared().getDefaultLightsOn(), Notificare.shared().getDefaultLightsOff());

            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Color " + Notificare.shared().getDefaultLightsColor() + " could not be parsed");
            }

        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(Notificare.shared().getApplicationContext());
        // The notification id is the tag and the numeric id is always 0. A second push with the
        // same notification id replaces the shown one instead of stacking.
        nm.notify(notificationIntent.getStringExtra("re.notifica.intent.extra.NotificationId"), 0, builder.build());
    }

    /**
     * Generates a relevance notification
     *
     * @param icon your notification drawable
     * @param passbook the passbook for this relevance notification
     * @param message  the text for this relevance notification
     */
    protected void generateRelevanceNotification(final int icon, final Passbook passbook, final String message) {

        // Posting waits for the passbook icon to load. The notification is posted in the callback
        // even when loading fails, just without a large icon.
        Ion.with(Notificare.shared().getApplicationContext())
                .load(passbook.getIcon())
                .withBitmap()
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bitmap) {
                        if (e != null) {
                            Log.w(TAG, "error loading icon, falling back to relevance icon");
                        }

                        long when = System.currentTimeMillis();
                        Intent notificationIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                        notificationIntent.setAction("re.notifica.intent.action.RelevanceNotificationOpened");
                        // The passbook is the only extra. The relevance opened and deleted
                        // handlers read it back under this key.
                        notificationIntent.putExtra("re.notifica.intent.extra.Passbook", passbook);

                        PendingIntent intent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        Intent deleteIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                        deleteIntent.setAction("re.notifica.intent.action.RelevanceNotificationDeleted");
                        deleteIntent.putExtras(notificationIntent.getExtras());
                        PendingIntent delIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(Notificare.shared().getApplicationContext())
                                .setSmallIcon(icon)
                                .setContentTitle(Notificare.shared().getApplicationName())
                                .setContentText(message)
                                .setWhen(when)
                                .setContentIntent(intent)
                                .setDeleteIntent(delIntent)
                                .setTicker(message);

                        if (bitmap != null) {
                            builder.setLargeIcon(bitmap);
                        }

                        if (Notificare.shared().wantsNotificationAccentColor()) {
                            builder.setColor(Notificare.shared().getNotificationAccentColor());
                        }

                        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message);

                        builder.setStyle(style);
                        // Whether the user can swipe a relevance notification away is an SDK
                        // setting.
                        builder.setOngoing(Notificare.shared().isPassbookRelevanceOngoing());

                        NotificationCompat.WearableExtender wearableStyle = new NotificationCompat.WearableExtender();

                        NotificationManagerCompat nm = NotificationManagerCompat.from(Notificare.shared().getApplicationContext());
                        // The tag comes from the passbook, so a new relevance notification for the
                        // same passbook replaces the old one. cancelRelevanceNotification relies
                        // on the same tag.
                        nm.notify(Notificare.shared().getRelevanceNotificationTag(passbook), 0, builder.build());
                    }
                });
    }

    /**
     * Clears an ongoing relevance notification
     *
     * @param passbook the passbook
     */
    protected void cancelRelevanceNotification(Passbook passbook) {
        // The tag must be derived the same way as when the notification was posted, or the cancel
        // misses it.
        String tag = Notificare.shared().getRelevanceNotificationTag(passbook);
        Notificare.shared().cancelNotification(tag);
    }

    /**
     * Generates a PassbookUpdate notification
     *
     * @param icon your notification drawable
     * @param passbook the passbook for this PassbookUpdate notification
     * @param alert  the text for this PassbookUpdate notification
     */
    protected void generatePassbookUpdateNotification(final int icon, final Passbook passbook, final String alert) {
        // As with relevance, the notification is posted once the icon load completes. A failed
        // load is ignored and only the large icon is left out.
        Ion.with(Notificare.shared().getApplicationContext())
                .load(passbook.getIcon())
                .withBitmap()
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bitmap) {
                        long when = System.currentTimeMillis();
                        Intent notificationIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                        notificationIntent.setAction("re.notifica.intent.action.PassbookUpdateNotificationOpened");
                        notificationIntent.putExtra("re.notifica.intent.extra.Passbook", passbook);

                        PendingIntent intent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        Intent deleteIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                        deleteIntent.setAction("re.notifica.intent.action.PassbookUpdateNotificationDeleted");
                        deleteIntent.putExtras(notificationIntent.getExtras());
                        PendingIntent delIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationSequence(), deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        // Update notifications always auto-cancel on tap, unlike push
                        // notifications, which follow the SDK setting.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(Notificare.shared().getApplicationContext())
                                .setAutoCancel(true)
                                .setSmallIcon(icon)
                                .setContentTitle(Notificare.shared().getApplicationName())
                                .setContentText(alert)
                                .setWhen(when)
                                .setContentIntent(intent)
                                .setDeleteIntent(delIntent)
                                .setTicker(alert);

                        if (bitmap != null) {
                            builder.setLargeIcon(bitmap);
                        }

                        if (Notificare.shared().wantsNotificationAccentColor()) {
                            builder.setColor(Notificare.shared().getNotificationAccentColor());
                        }

                        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(alert);

                        builder.setStyle(style);

                        NotificationCompat.WearableExtender wearableStyle = new NotificationCompat.WearableExtender();
                        builder.extend(wearableStyle);

                        NotificationManagerCompat nm = NotificationManagerCompat.from(Notificare.shared().getApplicationContext());
                        // Tagged per passbook, so a later update for the same passbook replaces
                        // the earlier notification.
                        nm.notify(Notificare.shared().getPassbookUpdateNotificationTag(passbook), 0, builder.build());
                    }
                });
    }

    /**
     * Called when a notification was opened and the notification has a custom target that should be opened.
     *
     * Override this to handle the intent that opened the custom target.
     *
     * @param notificationIntent Start your activity with this intent.
     */
    protected void handleCustomOpenNotification(Intent notificationIntent) {

        // Started from the application context, outside any activity.
        Notificare.shared().getApplicationContext().startActivity(notificationIntent);
    }

    /**
     * Called when a notification was opened and the notification does not specify a custom target.
     *
     * Override this to handle the intent that opened the default activity.
     *
     * @param notificationIntent Start your activity with this intent.
     */
    protected void handleDefaultOpenNotification(Intent notificationIntent) {

        // The target class is overwritten with the SDK's notification activity, whatever component
        // the intent named before.
        notificationIntent.setClass(Notificare.shared().getApplicationContext(), Notificare.shared().getNotificationActivity());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(Notificare.shared().getApplicationContext());

        // The two-argument buildTaskStack is what runs here. Overrides of the three-argument
        // version are not reached from this path.
        buildTaskStack(stackBuilder, notificationIntent);

        stackBuilder.startActivities();
    }

    /**
     * Adds intents to a task stack the user will navigate to when a notification is opened.
     *
     * @param stackBuilder You can add your intents to this stack builder.
     * @param notificationIntent the notification intent pre-configured to open your notification activity
     * @param notification the notification for which the stack is built for
     */
    protected void buildTaskStack(TaskStackBuilder stackBuilder, Intent notificationIntent, NotificareNotification notification) {

        // The notification argument is not used by this default.
        buildTaskStack(stackBuilder, notificationIntent);
    }

    /**
     * Adds intents to a task stack the user will navigate to when a notification is opened.
     *
     * @param stackBuilder You can add your intents to this stack builder.
     * @param notificationIntent the notification intent pre-configured to open your notification activity
     */
    protected void buildTaskStack(TaskStackBuilder stackBuilder, Intent notificationIntent) {

        // The notification activity's declared parent chain goes under it, so Back leads into the
        // app instead of leaving it.
        stackBuilder.addParentStack(Notificare.shared().getNotificationActivity());
        stackBuilder.addNextIntent(notificationIntent);
    }

    /**
     * Adds the notification to the inbox if inbox management is enabled
     *
     * @param item the NotificareInboxItem to add
     */
    protected void addToInbox(NotificareInboxItem item) {

        // Without an inbox manager the item is silently dropped.
        if (Notificare.shared().getInboxManager() != null) {
            Notificare.shared().getInboxManager().addItem(item);
        }
    }

    /**
     * Checks whether no activity resolves the notification intent
     * @param intent the notification intent
     * @return true if no activity can handle the intent
     */
    protected boolean shouldHandleNotification(Intent intent) {

        ComponentName resolvedComponent = intent.resolveActivity(Notificare.shared().getApplicationContext().getPackageManager());

        // True means nothing in the package manager can open the intent, so the caller must handle
        // the notification itself.
        return resolvedComponent == null;
    }

    /**
     * Method to launch default activity if needed
     */
    protected void launchDefaultActivity() {

        PackageManager pm = Notificare.shared().getApplicationContext().getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(Notificare.shared().getApplicationContext().getPackageName());
        // NEW_TASK is required when starting an activity from the application context. CLEAR_TOP
        // brings an existing instance forward instead of stacking another.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Notificare.shared().getApplicationContext().startActivity(launchIntent);
    }

}
