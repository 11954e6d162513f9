// Stand-in for the notification SDK's core: settings from assets/notificareconfig.properties, launch,
// device registration, notifications and inbox, events, location, regions and beacons, against the
// API server at the configured base URL.
package re.notifica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.location.Geofence;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import re.notifica.api.Request;
import re.notifica.model.NotificareApplicationInfo;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareEventLogger;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareRegion;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookTaskService;
import re.notifica.push.fcm.RegistrationService;
import re.notifica.push.gcm.BaseIntentReceiver;
import re.notifica.ui.NotificationActivity;
import re.notifica.ui.PassbookActivity;
import re.notifica.util.ISODateFormatter;
import re.notifica.util.Log;

public class Notificare {
    private static final String TAG = Notificare.class.getSimpleName();
    private static final Notificare INSTANCE = new Notificare();

    private Application context;
    private Properties properties = new Properties();
    private SharedPreferences preferences;
    private boolean useLegacyGCM;
    private Class<? extends BaseIntentReceiver> intentReceiver;
    private boolean autoCancel = true;
    private boolean displayMessage;
    private NotificareApplicationInfo applicationInfo;
    private NotificareInboxManager inboxManager;
    private NotificarePassbookManager passbookManager;
    private final NotificareEventLogger eventLogger = new NotificareEventLogger();
    private final AtomicInteger notificationSequence = new AtomicInteger();
    private int startedActivities;
    private Location currentLocation;
    private List<Geofence> geofences = new ArrayList<>();
    private final Set<String> insideGeofences = new HashSet<>();
    private final Map<String, JSONObject> regionSessions = new HashMap<>();
    private final Set<String> monitoredRegions = new HashSet<>();
    private final Set<NotificareBeacon> enteredBeacons = new HashSet<>();

    public static Notificare shared() {
        return INSTANCE;
    }

    /**
     * Reads the settings, opens the inbox and passes, then fetches the application info in the
     * background and, once it is there, broadcasts Ready to the intent receiver.
     */
    public void launch(Application application) {
        context = application;
        preferences = application.getSharedPreferences("re.notifica.preferences", Context.MODE_PRIVATE);
        properties = new Properties();
        try (InputStream in = application.getAssets().open("notificareconfig.properties")) {
            properties.load(in);
        } catch (IOException e) {
            Log.e(TAG, "could not read notificareconfig.properties", e);
        }
        applicationInfo = null;
        startedActivities = 0;
        currentLocation = null;
        geofences = new ArrayList<>();
        insideGeofences.clear();
        regionSessions.clear();
        monitoredRegions.clear();
        enteredBeacons.clear();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) { startedActivities++; }
            @Override public void onActivityStopped(Activity activity) { startedActivities--; }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        inboxManager = new NotificareInboxManager(application);
        passbookManager = new NotificarePassbookManager(application);
        fetchApplicationInfo(true);
    }

    private void fetchApplicationInfo(final boolean sendReady) {
        Request.send("GET", "/application/info", null, new NotificareCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    applicationInfo = new NotificareApplicationInfo(result.getJSONObject("application"));
                } catch (Exception e) {
                    Log.e(TAG, "invalid application info", e);
                    return;
                }
                if (sendReady && intentReceiver != null) {
                    context.sendBroadcast(new Intent(context, intentReceiver).setAction("re.notifica.intent.action.Ready"));
                }
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "could not fetch application info", error);
            }
        });
    }

    /**
     * Fetches the application info again.
     */
    public void refresh() {
        fetchApplicationInfo(false);
    }

    public boolean isSetup() {
        return context != null;
    }

    public Context getApplicationContext() {
        return context;
    }

    public Properties getProperties() {
        return properties;
    }

    public NotificareApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public String getApplicationName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getPushApiBaseUrl() {
        String url = properties.getProperty("apiBaseUrl", "");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public void setUseLegacyGCM() {
        useLegacyGCM = true;
    }

    public void setIntentReceiver(Class<? extends BaseIntentReceiver> intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    public Class<? extends BaseIntentReceiver> getIntentReceiver() {
        return intentReceiver;
    }

    public Class<?> getNotificationActivity() {
        return NotificationActivity.class;
    }

    public Class<?> getPassbookActivity() {
        return PassbookActivity.class;
    }

    public Class<? extends GcmTaskService> getTaskService() {
        return PassbookTaskService.class;
    }

    public NotificareInboxManager getInboxManager() {
        return inboxManager;
    }

    public NotificarePassbookManager getPassbookManager() {
        return passbookManager;
    }

    public NotificareEventLogger getEventLogger() {
        return eventLogger;
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    public Geocoder getGeocoder() {
        return Geocoder.isPresent() ? new Geocoder(context) : null;
    }

    // ---- notification settings

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public boolean getAutoCancel() {
        return autoCancel;
    }

    public void setDisplayMessage(boolean displayMessage) {
        this.displayMessage = displayMessage;
    }

    public boolean getDisplayMessage() {
        return displayMessage;
    }

    private int drawable(String key, int fallback) {
        int id = context.getResources().getIdentifier(properties.getProperty(key, ""), "drawable", context.getPackageName());
        return id != 0 ? id : fallback;
    }

    public int getSmallIcon() {
        return drawable("smallIcon", context.getApplicationInfo().icon);
    }

    public int getRelevanceIcon() {
        return drawable("relevanceIcon", getSmallIcon());
    }

    public boolean wantsNotificationAccentColor() {
        return properties.getProperty("notificationAccentColor") != null;
    }

    public int getNotificationAccentColor() {
        return Color.parseColor(properties.getProperty("notificationAccentColor"));
    }

    public String getDefaultLightsColor() {
        return properties.getProperty("defaultLightsColor");
    }

    public int getDefaultLightsOn() {
        return Integer.parseInt(properties.getProperty("defaultLightsOn", "500"));
    }

    public int getDefaultLightsOff() {
        return Integer.parseInt(properties.getProperty("defaultLightsOff", "1500"));
    }

    public boolean getUseActionCategories() {
        return Boolean.parseBoolean(properties.getProperty("useActionCategories"));
    }

    public boolean getShowMoreActionsButton() {
        return Boolean.parseBoolean(properties.getProperty("showMoreActionsButton"));
    }

    public boolean hasActionCategory(String name) {
        return applicationInfo != null && applicationInfo.getActionCategories().containsKey(name);
    }

    public int getNotificationSequence() {
        return notificationSequence.incrementAndGet();
    }

    public void cancelNotification(String tag) {
        NotificationManagerCompat.from(context).cancel(tag, 0);
    }

    public void cancelNotifications() {
        NotificationManagerCompat.from(context).cancelAll();
    }

    public void onNotificationReceived(NotificareNotification notification) {
        Log.d(TAG, "notification " + notification.getNotificationId() + " shown");
    }

    // ---- passes

    public String getRelevanceText() {
        return properties.getProperty("relevanceText");
    }

    public int getPassbookRelevanceHours() {
        return Integer.parseInt(properties.getProperty("passbookRelevanceHours", "2"));
    }

    public double getPassbookSmallRadius() {
        return Double.parseDouble(properties.getProperty("passbookSmallRadius", "100"));
    }

    public double getPassbookLargeRadius() {
        return Double.parseDouble(properties.getProperty("passbookLargeRadius", "1000"));
    }

    public boolean isPassbookRelevanceOngoing() {
        return Boolean.parseBoolean(properties.getProperty("passbookRelevanceOngoing"));
    }

    public String getRelevanceNotificationTag(Passbook passbook) {
        return "re.notifica.passbook.relevance." + passbook.getSerialNumber();
    }

    public String getPassbookUpdateNotificationTag(Passbook passbook) {
        return "re.notifica.passbook.update." + passbook.getSerialNumber();
    }

    public String loadPassesLastUpdated() {
        return preferences.getString("passesLastUpdated", null);
    }

    public void storePassesLastUpdated(String lastUpdated) {
        preferences.edit().putString("passesLastUpdated", lastUpdated).apply();
    }

    /**
     * The serial of a pass URL (base URL + /pass/pkpass/serial) the intent opens, else null.
     */
    public String parsePassbookIntent(Intent intent) {
        Uri data = intent.getData();
        return data != null && data.toString().startsWith(getPushApiBaseUrl() + "/pass/pkpass/") ? data.getLastPathSegment() : null;
    }

    // ---- device

    public void enableNotifications() {
        preferences.edit().putBoolean("notificationsEnabled", true).apply();
        context.startService(new Intent(context, RegistrationService.class));
    }

    public boolean isNotificationsEnabled() {
        return preferences.getBoolean("notificationsEnabled", false);
    }

    public void enableLocationUpdates() {
        preferences.edit().putBoolean("locationUpdatesEnabled", true).apply();
    }

    public boolean isLocationUpdatesEnabled() {
        return preferences.getBoolean("locationUpdatesEnabled", false);
    }

    public String getDeviceId() {
        return preferences.getString("deviceId", null);
    }

    /**
     * Registers the push token as this device (replacing the one registered before); once done the
     * passes get their ready work.
     */
    public void registerDevice(final String deviceId, NotificareCallback<String> callback) {
        Request.send("POST", "/device", Request.body("deviceID", deviceId, "oldDeviceID", getDeviceId(),
                "platform", "Android", "transport", useLegacyGCM ? "GCM" : "FCM", "osVersion", Build.VERSION.RELEASE,
                "language", Locale.getDefault().getLanguage()), new Then<String>(callback) {
            @Override
            String map(JSONObject result) {
                preferences.edit().putString("deviceId", deviceId).apply();
                return deviceId;
            }

            @Override
            void done() {
                passbookManager.onReady();
            }
        });
    }

    public void unregisterDevice(NotificareCallback<Boolean> callback) {
        if (unregistered(callback)) {
            return;
        }
        Request.send("DELETE", "/device/" + Uri.encode(getDeviceId()), null, new Then<Boolean>(callback) {
            @Override
            Boolean map(JSONObject result) {
                preferences.edit().remove("deviceId").apply();
                return true;
            }
        });
    }

    private boolean unregistered(NotificareCallback<?> callback) {
        if (getDeviceId() == null) {
            callback.onError(new NotificareError("device not registered"));
            return true;
        }
        return false;
    }

    // ---- notifications

    public void fetchNotification(String notificationId, NotificareCallback<NotificareNotification> callback) {
        Request.send("GET", "/notification/" + Uri.encode(notificationId), null, new Then<NotificareNotification>(callback) {
            @Override
            NotificareNotification map(JSONObject result) throws Exception {
                return new NotificareNotification(result.getJSONObject("notification"));
            }
        });
    }

    public void fetchInboxItems(int skip, int limit, NotificareCallback<List<NotificareInboxItem>> callback) {
        if (unregistered(callback)) {
            return;
        }
        Request.send("GET", "/notification/inbox/fordevice/" + Uri.encode(getDeviceId()) + "?skip=" + skip + "&limit=" + limit, null,
                new Then<List<NotificareInboxItem>>(callback) {
                    @Override
                    List<NotificareInboxItem> map(JSONObject result) throws Exception {
                        List<NotificareInboxItem> items = new ArrayList<>();
                        JSONArray array = result.getJSONArray("inboxItems");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            items.add(new NotificareInboxItem(item.getString("_id"), new NotificareNotification(item.getJSONObject("notification")),
                                    item.optBoolean("opened"), ISODateFormatter.parse(item.getString("time"))));
                        }
                        return items;
                    }
                });
    }

    public void trigger(String type, String id, NotificareCallback<Boolean> callback) {
        Request.send("POST", "/trigger/" + Uri.encode(type), Request.body("deviceID", getDeviceId(), "target", id), new Then<Boolean>(callback) {
            @Override
            Boolean map(JSONObject result) {
                return true;
            }
        });
    }

    // ---- location and regions

    public Location getCurrentLocation() {
        return currentLocation;
    }

    private static JSONObject point(Location location) {
        return Request.body("latitude", location.getLatitude(), "longitude", location.getLongitude(),
                "accuracy", (double) location.getAccuracy(), "timestamp", ISODateFormatter.format(new Date(location.getTime())));
    }

    /**
     * Keeps the location and adds it to every open region session.
     */
    public void updateRegionSessions(Location location) {
        currentLocation = location;
        for (JSONObject session : regionSessions.values()) {
            session.optJSONArray("locations").put(point(location));
        }
    }

    /**
     * Sends the device's location; the server answers whether it changed.
     */
    public void updateLocation(Location location, String country, NotificareCallback<Boolean> callback) {
        currentLocation = location;
        if (unregistered(callback)) {
            return;
        }
        Request.send("PUT", "/device/" + Uri.encode(getDeviceId()), Request.body("latitude", location.getLatitude(),
                "longitude", location.getLongitude(), "accuracy", (double) location.getAccuracy(), "country", country),
                new Then<Boolean>(callback) {
                    @Override
                    Boolean map(JSONObject result) throws Exception {
                        return result.getBoolean("updated");
                    }
                });
    }

    public void fetchNearestGeofences(Location location, NotificareCallback<List<Geofence>> callback) {
        Request.send("GET", "/region/bylocation/" + location.getLatitude() + "/" + location.getLongitude(), null,
                new Then<List<Geofence>>(callback) {
                    @Override
                    List<Geofence> map(JSONObject result) throws Exception {
                        List<Geofence> fences = new ArrayList<>();
                        JSONArray regions = result.getJSONArray("regions");
                        for (int i = 0; i < regions.length(); i++) {
                            NotificareRegion region = new NotificareRegion(regions.getJSONObject(i));
                            fences.add(new Geofence.Builder().setRequestId(region.getRegionId())
                                    .setCircularRegion(region.getGeometry().getLatitude(), region.getGeometry().getLongitude(), (float) region.getDistance())
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                    .build());
                        }
                        return fences;
                    }
                });
    }

    public void refreshGeofences(List<Geofence> fences) {
        geofences = new ArrayList<>(fences);
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public boolean isInsideGeofence(Geofence fence) {
        return insideGeofences.contains(fence.getRequestId());
    }

    public void setInsideGeofence(Geofence fence) {
        insideGeofences.add(fence.getRequestId());
    }

    public void setOutsideGeofence(Geofence fence) {
        insideGeofences.remove(fence.getRequestId());
    }

    public void startRegionSession(Geofence fence) {
        JSONObject session = Request.body("region", fence.getRequestId(), "start", ISODateFormatter.format(new Date()), "locations", new JSONArray());
        if (currentLocation != null) {
            session.optJSONArray("locations").put(point(currentLocation));
        }
        regionSessions.put(fence.getRequestId(), session);
    }

    /**
     * Closes the fence's session and posts it with the locations seen during it.
     */
    public void endRegionSession(Geofence fence) {
        JSONObject session = regionSessions.remove(fence.getRequestId());
        if (session == null) {
            return;
        }
        Request.send("POST", "/region/session", Request.body("region", fence.getRequestId(), "deviceID", getDeviceId(),
                "start", session.opt("start"), "end", ISODateFormatter.format(new Date()), "locations", session.opt("locations")),
                new NotificareCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Log.d(TAG, "region session sent");
                    }

                    @Override
                    public void onError(NotificareError error) {
                        Log.e(TAG, "region session not sent", error);
                    }
                });
    }

    // ---- beacons

    public void startMonitoringBeacons(Geofence fence) {
        monitoredRegions.add(fence.getRequestId());
    }

    public void stopMonitoringBeacons(Geofence fence) {
        monitoredRegions.remove(fence.getRequestId());
        for (NotificareBeacon beacon : new ArrayList<>(enteredBeacons)) {
            if (fence.getRequestId().equals(beacon.getRegionId())) {
                enteredBeacons.remove(beacon);
            }
        }
    }

    /**
     * The beacon client: the regions whose beacons are monitored, null while none is.
     */
    public Object getBeaconClient() {
        return monitoredRegions.isEmpty() ? null : monitoredRegions;
    }

    public Set<NotificareBeacon> getEnteredBeacons() {
        return enteredBeacons;
    }

    /**
     * What the beacon scanner reports: a beacon came in or went out of range. Beacons of a monitored
     * region change the entered beacons and are broadcast to the intent receiver as a BeaconTransition.
     */
    public void onBeaconTransition(NotificareBeacon beacon, boolean entered) {
        if (monitoredRegions.contains(beacon.getRegionId()) && (entered ? enteredBeacons.add(beacon) : enteredBeacons.remove(beacon))) {
            context.sendBroadcast(new Intent(context, intentReceiver).setAction("re.notifica.intent.action.BeaconTransition")
                    .putExtra("re.notifica.intent.extra.BeaconTransition", entered ? 0 : 1)
                    .putExtra("re.notifica.intent.extra.Beacon", beacon));
        }
    }

    /**
     * Maps the server's JSON answer to the result the caller wants; an unreadable answer is an error.
     */
    private abstract static class Then<T> implements NotificareCallback<JSONObject> {
        private final NotificareCallback<T> callback;

        Then(NotificareCallback<T> callback) {
            this.callback = callback;
        }

        abstract T map(JSONObject result) throws Exception;

        void done() {
        }

        @Override
        public void onSuccess(JSONObject result) {
            T mapped;
            try {
                mapped = map(result);
            } catch (Exception e) {
                callback.onError(new NotificareError("invalid answer: " + e));
                return;
            }
            callback.onSuccess(mapped);
            done();
        }

        @Override
        public void onError(NotificareError error) {
            callback.onError(error);
        }
    }
}
