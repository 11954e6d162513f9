package re.notifica;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.api.Callback;
import re.notifica.api.Request;
import re.notifica.api.Response;
import re.notifica.database.NotificareDbHelper;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareContent;
import re.notifica.model.NotificareNotification;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookBeacon;
import re.notifica.passbook.PassbookField;
import re.notifica.passbook.PassbookLocation;
import re.notifica.passbook.PassbookUtils;
import re.notifica.util.Log;

/**
 * Manages Passbooks.
 *
 */
public class NotificarePassbookManager {
    private static final String TAG = "NotificarePassManager";
    private static final long TASK_EXECUTION_WINDOW_LENGTH = 60L;   // Window within which the relevance update task can be executed, in seconds

    // Date of the currently scheduled relevance update, if any
    private Date scheduledRelevanceDate;

    private NotificareDbHelper dbHelper;

    // Current list of Passbooks
    private Set<Passbook> passes;
    private Set<Passbook> activePasses;
    private Map<String,Passbook> passesBySerial;

    // Relevant passes for display in wallet
    private Set<Passbook> relevantPasses;

    private Map<Passbook,String> relevantTexts;

    // Date that pass data was last updated from server
    private String passesLastUpdated;

    private int refreshing = 0;

    public NotificarePassbookManager(Context context) {
        this.dbHelper = new NotificareDbHelper(context);
        this.passes = new HashSet<>();
        this.activePasses = new HashSet<>();
        this.passesBySerial = new HashMap<>();
        this.relevantPasses = new HashSet<>();
        this.relevantTexts = new HashMap<>();
        // This is read before load, so fetchUpdatedSerials asks only for changes since the last
        // stored server date.
        this.passesLastUpdated = Notificare.shared().loadPassesLastUpdated();
        load();
    }

    /**
     * Attempts to open a Passbook from the cache, if available, or fetches it from Notificare
     * if not.
     */
    public void open(String serial) {
        if (passesBySerial.containsKey(serial)) {
            launchViewer(passesBySerial.get(serial));
        } else {
            // On failure the viewer is still opened, with a null pass.
            fetchPassbook(serial, new NotificareCallback<Passbook>() {
                @Override
                public void onSuccess(Passbook passbook) {
                    launchViewer(passbook);
                }

                @Override
                public void onError(NotificareError error) {
                    Log.e(TAG, "Error opening passbook", error);
                    launchViewer(null);
                }
            });
        }
    }


    /**
     * Fetches a Passbook from the Notificare API, given its serial number.
     * @param serial Serial number
     */
    public void fetchPassbook(String serial, final NotificareCallback<Passbook> callback) {
        try {
            Request request = new Request(new URL(Notificare.shared().getPushApiBaseUrl() + "/pass/forserial/" + URLEncoder.encode(serial, "UTF-8")), "GET", true, null, new Callback() {

                @Override
                public void onStart() {
                    Log.d(TAG, "Request started: fetchPassbook");
                }

                @Override
                public void onCompleted(Response response) {
                    Log.d(TAG, "Request completed: fetchPassbook: " + response.getResponseCode());

                    if(response.getError() != null) {
                        Log.d(TAG, response.getError().getMessage());
                        callback.onError(response.getError());

                    } else {
                        Log.v(TAG, response.getResponseString());

                        try {
                            final JSONObject jsonPass = new JSONObject(response.getResponseString());
                            Log.d(TAG, "passbook fetched from API");
                            final Passbook passbook = new Passbook(jsonPass);
                            // The pass type comes only from the template's passStyle. A pass is
                            // not delivered until both requests succeed.
                            fetchPassbookTemplate(passbook.getPassbook(), new NotificareCallback<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    try {
                                        String passStyle = response.getJSONObject("passbook").getString("passStyle");
                                        passbook.setPassbookType(toPassbookType(passStyle));
                                        callback.onSuccess(passbook);
                                    } catch (JSONException ex) {
                                        callback.onError(new NotificareError("JSON parse error"));
                                    }
                                }

                                @Override
                                public void onError(NotificareError error) {
                                    callback.onError(error);
                                }
                            });

                        } catch (JSONException e) {
                            callback.onError(new NotificareError("JSON parse error"));
                        }
                    }
                }
            });

            request.call();

        } catch (MalformedURLException | UnsupportedEncodingException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    private void fetchPassbookTemplate(String id, final NotificareCallback<JSONObject> callback) {
        try {
            Request request = new Request(new URL(Notificare.shared().getPushApiBaseUrl() + "/passbook/" + URLEncoder.encode(id, "UTF-8")), "GET", true, null, new Callback() {

                @Override
                public void onStart() {
                    Log.d(TAG, "Request started: fetchPassbookTemplate");
                }

                @Override
                public void onCompleted(Response response) {
                    Log.d(TAG, "Request completed: fetchPassbookTemplate: " + response.getResponseCode());

                    if (response.getError() != null) {
                        Log.d(TAG, response.getError().getMessage());
                        callback.onError(response.getError());

                    } else {
                        Log.v(TAG, response.getResponseString());

                        try {
                            final JSONObject jsonPassbookTemplate = new JSONObject(response.getResponseString());
                            Log.d(TAG, "passbook template fetched from API");
                            callback.onSuccess(jsonPassbookTemplate);

                        } catch (JSONException e) {
                            callback.onError(new NotificareError("JSON parse error"));
                        }
                    }
                }
            });

            request.call();

        } catch (MalformedURLException | UnsupportedEncodingException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    /**
     * Instructs the SDK to register the device for updates for this Passbook
     * @param pass
     */
    public void registerPassbook(final Passbook pass, final NotificareCallback<Boolean> callback) {
        try {
            JSONObject content = new JSONObject();
            content.put("transport", "GCM");

            URL url = new URL(Notificare.shared().getPushApiBaseUrl() + "/pass/registration/" + URLEncoder.encode(Notificare.shared().getDeviceId(), "UTF-8") + "/forserial/" + URLEncoder.encode(pass.getSerialNumber(), "UTF-8"));
            Request request = new Request(url, "POST", true, content, new Callback() {

                @Override
                public void onCompleted(Response response) {
                    Log.d(TAG, "Request completed: registerPassbook: " + response.getResponseCode());

                    if(response.getError() != null) {
                        Log.d(TAG, response.getError().getMessage());
                        callback.onError(response.getError());

                    } else {
                        Log.v(TAG, response.getResponseString());

                        Log.d(TAG, "registered passbook: " + pass.getSerialNumber());
                        callback.onSuccess(true);
                    }
                }

                @Override
                public void onStart() {
                    Log.d(TAG, "Request started: registerPassbook");
                }
            });
            request.call();

        } catch (MalformedURLException | UnsupportedEncodingException | JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    /**
     * Instructs the SDK to unregister the device for updates for this Passbook
     * @param pass
     */
    private void unregisterPassbook(final Passbook pass, final NotificareCallback<Boolean> callback) {
        try {
            Request request = new Request(
                new URL(
                    Notificare.shared().getPushApiBaseUrl() +
                    "/pass/registration/" +
                    URLEncoder.encode(Notificare.shared().getDeviceId(), "UTF-8") +
                    "/forserial/" +
                    URLEncoder.encode(pass.getSerialNumber(), "UTF-8")
                ),
                "DELETE",
                true, null,
                new Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        Log.d(TAG, "Request completed: unregisterPassbook: " + response.getResponseCode());

                        if(response.getError() != null) {
                            Log.d(TAG, response.getError().getMessage());
                            callback.onError(response.getError());

                        } else {
                            Log.v(TAG, response.getResponseString());

                            Log.d(TAG, "unregistered passbook: " + pass.getSerialNumber());
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onStart() {
                        Log.d(TAG, "Request started: unregisterPassbook");
                    }
                }
            );
            request.call();

        } catch (MalformedURLException | UnsupportedEncodingException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    /**
     * Fetches updated serial numbers from the Notificare API
     */
    private void fetchUpdatedSerials(final NotificareCallback<List<String>> callback) {
        try {
            Uri.Builder uriBuilder = Uri.parse(Notificare.shared().getPushApiBaseUrl()).buildUpon();
            uriBuilder.appendPath("pass");
            uriBuilder.appendPath("registration");
            uriBuilder.appendEncodedPath(Notificare.shared().getDeviceId());

            // Without a stored date the server is asked for all serials registered for this
            // device.
            if (passesLastUpdated != null) {
                uriBuilder.appendQueryParameter("passesUpdatedSince", passesLastUpdated);
            }

            Request request = new Request(new URL(uriBuilder.build().toString()), "GET", true, null, new Callback() {

                @Override
                public void onStart() {
                    Log.d(TAG, "Request started: fetchUpdatedSerials");
                }

                @Override
                public void onCompleted(Response response) {
                    Log.d(TAG, "Request completed: fetchUpdatedSerials: " + response.getResponseCode());

                    if(response.getError() != null) {
                        Log.d(TAG, response.getError().getMessage());
                        callback.onError(response.getError());

                    } else {
                        Log.v(TAG, response.getResponseString());

                        final List<String> serials = new ArrayList<>();

                        // An empty body is treated as success with no serials.
                        if(response.getResponseString() != null && !response.getResponseString().isEmpty()) {
                            try {
                                JSONObject json = new JSONObject(response.getResponseString());
                                Log.d(TAG, "updated serials fetched from API");

                                // get the date for which these changes apply
                                String lastUpdated = json.optString("lastUpdated", null);
                                // The server's lastUpdated is saved before the serials are handed
                                // on. If fetching one of those passes fails, refreshPass clears it
                                // again, so the next refresh asks for all serials.
                                if (lastUpdated != null) {
                                    passesLastUpdated = lastUpdated;
                                    Notificare.shared().storePassesLastUpdated(lastUpdated);
                                }

                                // get the list of updated serial numbers
                                JSONArray jsonSerials = json.optJSONArray("serialNumbers");
                                if (jsonSerials != null) {
                                    for (int i = 0; i < jsonSerials.length(); i++) {
                                        serials.add(jsonSerials.getString(i));
                                    }
                                }

                                // pass the serials to the callback
                                callback.onSuccess(serials);

                            } catch (JSONException e) {
                                callback.onError(new NotificareError("JSON parse error"));
                            }

                        } else {
                            callback.onSuccess(serials);
                        }
                    }
                }
            });

            request.call();

        } catch (MalformedURLException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    /**
     * Gets the relevance text from a PassbookLocation, or uses the application default text if the
     * PassbookLocation's relevance text is null or empty.
     * @param passbookLocation
     */
    private String getLocationRelevanceText(PassbookLocation passbookLocation) {
        if ((passbookLocation.getRelevantText() != null) && !passbookLocation.getRelevantText().isEmpty()) {
            return passbookLocation.getRelevantText();
        } else {
            return Notificare.shared().getRelevanceText();
        }
    }

    /**
     * Gets the relevance text from a PassbookBeacon, or uses the application default text if the
     * PassbookBeacon's relevance text is null or empty.
     * @param passbookBeacon
     */
    private String getBeaconRelevanceText(PassbookBeacon passbookBeacon) {
        if ((passbookBeacon.getRelevantText() != null) && !passbookBeacon.getRelevantText().isEmpty()) {
            return passbookBeacon.getRelevantText();
        } else {
            return Notificare.shared().getRelevanceText();
        }
    }

    /**
     * Gets the relevance text to be used when a Passbook has passed only its relevantDate
     * @param pass
     */
    private String getAbsoluteDateRelevanceText(Passbook pass) {
        String timeAsString = "";
        try {
            Date d = PassbookUtils.parseDate(pass.getRelevantDate());
            timeAsString = DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
        } catch (ParseException e) {
            // timeAsString will remain empty
        }
        return Notificare.shared().getApplicationContext().getString(R.string.notificare_passbook_absolute_date_relevance_text, timeAsString);
    }

    /**
     * Gets the Passbook update text
     * @param pass
     */
    private String getUpdateText(Passbook pass) {
        return Notificare.shared().getApplicationContext().getString(R.string.notificare_passbook_update_text);
    }

    /**
     * Gets a list of messages for any pass fields that have been updated and that have a change
     * message
     * @param oldPass
     * @param newPass
     */
    private List<String> getUpdateMessages(Passbook oldPass, Passbook newPass) {
        List<String> messages = new ArrayList<>();
        for (PassbookField field : PassbookUtils.getUpdatedFields(oldPass, newPass)) {
            String msg = field.getParsedChangeMessage();
            if (msg != null) {
                messages.add(msg);
            }
        }
        return messages;
    }

    /**
     * Starts the PassbookActivity for the given pass.
     */
    public void launchViewer(Passbook pass) {
        Intent intentPassbookOpened = new Intent()
                .setAction("re.notifica.intent.action.PassbookOpened")
                .setClass(Notificare.shared().getApplicationContext(), Notificare.shared().getPassbookActivity())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("re.notifica.intent.extra.Passbook", pass);

        Notificare.shared().getApplicationContext().startActivity(intentPassbookOpened);
    }

    /**
     * Sends a relevance intent to the intent receiver
     */
    private void sendRelevanceIntent(Boolean relevant, Passbook pass, String relevanceText) {
        Intent intent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        intent.setAction("re.notifica.intent.action.PassbookRelevance");
        intent.putExtra("re.notifica.intent.extra.Passbook", pass);
        intent.putExtra("re.notifica.intent.extra.PassbookRelevance", relevant);
        intent.putExtra("re.notifica.intent.extra.RelevanceText", relevanceText);
        Notificare.shared().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Convenience method for sending an intent for a pass' relevance started
     */
    private void sendRelevanceStartedIntent(Passbook pass, String relevanceText) {
        sendRelevanceIntent(true, pass, relevanceText);
    }

    /**
     * Convenience method for sending an intent for a pass' relevance ended
     */
    private void sendRelevanceEndedIntent(Passbook pass) {
        sendRelevanceIntent(false, pass, null);
    }

    /**
     * Ends the relevance of a passbook. Should be called when its referenced notification has been
     * deleted from the inbox.
     * @param pass
     */
    public void onNotificationDeleted(Passbook pass) {
        // This only drops local relevance state and sends no intent. A later relevance check with
        // the same text will therefore send the started intent again.
        relevantPasses.remove(pass);
        relevantTexts.remove(pass);
    }

    /**
     * Sends intents for all updated fields in newPass that have a change message
     * @param oldPass
     * @param newPass
     */
    private void sendPassUpdateIntents(Passbook oldPass, Passbook newPass) {
        for (String message : getUpdateMessages(oldPass, newPass)) {
            sendPassUpdateIntent(newPass, message);
        }
    }

    private void sendPassUpdateIntent(Passbook pass, String updateText) {
        Intent intent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        intent.setAction("re.notifica.intent.action.PassbookUpdate");
        intent.putExtra("re.notifica.intent.extra.Passbook", pass);
        intent.putExtra("re.notifica.intent.extra.UpdateText", updateText);
        Notificare.shared().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Loads passes from the database
     */
    public void load() {
        Log.d(TAG, "reloading passes from DB");
        // The sets are cleared before reading, so load rebuilds the cache from the database.
        // Passes still waiting on a template fetch from an earlier load can be added again later.
        passes.clear();
        activePasses.clear();
        passesBySerial.clear();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("passes", null, null, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                String passJSON = cursor.getString(cursor.getColumnIndex("pass_json"));
                final String passType = cursor.getString(cursor.getColumnIndex("pass_type"));
                Long lastUpdated = cursor.getLong(cursor.getColumnIndex("last_updated_timestamp"));
                final Passbook pass = new Passbook(new JSONObject(passJSON));
                pass.setLastUpdated(new Date(lastUpdated));

                // Rows without a stored type are held back from the in-memory sets until the
                // template fetch returns. Until then getPass and open do not find them.
                if (passType != null && !passType.isEmpty()) {
                    pass.setPassbookType(toPassbookType(passType));

                    Log.v(TAG, String.format("Loaded pass from DB with serial number %s and last updated %s", pass.getSerialNumber(), pass.getLastUpdated()));
                    passes.add(pass);

                    if (!PassbookUtils.isExpiredPass(pass)) {
                        activePasses.add(pass);
                    }
                    passesBySerial.put(pass.getSerialNumber(), pass);

                } else {
                    // Pass type not loaded, call API to get it.
                    Log.v(TAG, String.format("Pass %s has no pass type. Loading from API.", pass.getSerialNumber()));
                    fetchPassbookTemplate(pass.getPassbook(), new NotificareCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                String passStyle = response.getJSONObject("passbook").getString("passStyle");
                                pass.setPassbookType(toPassbookType(passStyle));

                                // The fetched type is written back, so the next load does not need
                                // the network for this row.
                                updateType(pass);

                                Log.v(TAG, String.format("Loaded pass from DB with serial number %s", pass.getSerialNumber()));
                                passes.add(pass);

                                if (!PassbookUtils.isExpiredPass(pass)) {
                                    activePasses.add(pass);
                                }
                                passesBySerial.put(pass.getSerialNumber(), pass);

                            } catch (JSONException ex) {
                                Log.e(TAG, "JSON parse error", ex);
                            }
                        }

                        @Override
                        public void onError(NotificareError error) {
                            Log.e(TAG, "Error fetching pass template", error);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, String.format("Error loading passes from DB: %s", e.getMessage()), e);

        } finally {
            cursor.close();
            db.close();
        }

    }

    /**
     * Performs tasks that can only be performed when the SDK's ready state is true
     */
    public void onReady() {
        // Expired passes are handled before the relevance pass, so that pass sees only active
        // passes.
        clearExpiredPasses();
        updateRelevantPasses();
        refresh();
    }

    /**
     * Ends relevance of all expired passes and removes them from the active passes
     */
    private void clearExpiredPasses() {
        // activePasses can be modified here because the loop iterates over passes, a different
        // set.
        for (Passbook pass : passes) {
            if (PassbookUtils.isExpiredPass(pass)) {
                endPassRelevance(pass);
                activePasses.remove(pass);
            }
        }
    }

    /**
     * Refreshes all passes for which updates are available on Notificare
     */
    public void refresh() {
        Log.i(TAG, "refreshing passes");
        fetchUpdatedSerials(new NotificareCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> serials) {
                for (String serial : serials) {
                    refreshPass(serial);
                }
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "error refreshing passes: " + error.getMessage());
            }
        });
    }

    /**
     * Refreshes an individual pass, if it exists
     * @param pass
     */
    public void refreshPass(Passbook pass) {
        if (passes.contains(pass)) {
            refreshPass(pass.getSerialNumber());
        }
    }

    /**
     * Refreshes an individual pass, if it exists
     * @param serial
     */
    public void refreshPass(final String serial) {
        Log.d(TAG, "refreshing pass " + serial);
        fetchPassbook(serial, new NotificareCallback<Passbook>() {
            @Override
            public void onSuccess(Passbook pass) {
                // Only passes already in the wallet are updated. Serials the server reports for
                // passes not held locally are ignored.
                if (passes.contains(pass)) {
                    updatePass(pass, new NotificareCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean ok) {
                            Log.d(TAG, "pass " + serial + " was refreshed");
                        }

                        @Override
                        public void onError(NotificareError error) {
                            Log.d(TAG, "error updating pass " + serial);
                        }
                    });
                }
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "error fetching pass " + serial);
                passesLastUpdated = null;
                Notificare.shared().storePassesLastUpdated(null);
            }
        });
    }

    /**
     * Schedules relevance updates for when the pass' relevance window around its relevant date
     * starts or ends, and for its expiration date.
     * @param pass
     */
    protected void scheduleRelevanceUpdate(Passbook pass) {
        Log.d(TAG, "schedule relevance update for pass " + (pass != null ? pass.getSerialNumber() : null));

        // should we proactively schedule a relevance update?
        if ((pass != null) && !PassbookUtils.isExpiredPass(pass)) {
            // if relevance date and relevance hours are set, and we haven't reached the relevance date yet,
            // schedule a relevance update when that date arrives
            if ((pass.getRelevantDate() != null) && !pass.getRelevantDate().isEmpty()) {
                try {
                    final Date now = new Date();

                    // by default, assume we'll become relevant relevanceHours hours before the relevancy date.
                    // if the pass has locations or beacons associated with it, we have to be less pedantic
                    // about when passes become relevant.
                    Calendar relevanceStart = Calendar.getInstance();
                    int relevanceHours = Notificare.shared().getPassbookRelevanceHours();
                    if (((pass.getLocations() != null) && !pass.getLocations().isEmpty())
                            || ((pass.getBeacons() != null) && !pass.getBeacons().isEmpty())) {
                        relevanceHours *= 2;
                    }

                    // The window runs from relevantDate minus relevanceHours to relevantDate plus
                    // relevanceHours. With 2 hours, doubled to 4 for a pass with locations or
                    // beacons, a 12:00 date gives a window of 08:00 to 16:00.
                    relevanceStart.setTime(PassbookUtils.parseDate(pass.getRelevantDate()));
                    relevanceStart.add(Calendar.HOUR, -relevanceHours);
                    if (now.before(relevanceStart.getTime())) {
                        // now is before relevanceStart, and currently irrelevant
                        // schedule a relevancy change when relevanceStart arrives
                        scheduleRelevanceUpdate(relevanceStart.getTime());

                    } else {
                        // now is after relevanceStart, and currently relevant
                        // Schedule a relevancy change when relevanceStart + hours arrives
                        relevanceStart.add(Calendar.HOUR, relevanceHours * 2);
                        if (now.before(relevanceStart.getTime())) {
                            // pass will expire later
                            // schedule a relevancy change when passes become irrelevant
                            scheduleRelevanceUpdate(relevanceStart.getTime());
                        }
                    }
                } catch (ParseException e) {
                    Log.w(TAG, "could not parse relevant date, not scheduling relevance update");
                }
            }

            // The expiration date is scheduled separately, so that the update which ends relevance
            // and moves the pass out of activePasses runs when the pass expires.
            if ((pass.getExpirationDate() != null) && !pass.getExpirationDate().isEmpty()) {
                try {
                    final Date now = new Date();
                    final Date expirationDate = PassbookUtils.parseDate(pass.getExpirationDate());
                    if (now.before(expirationDate)) {
                        scheduleRelevanceUpdate(expirationDate);
                    }
                } catch (ParseException e) {
                    Log.w(TAG, "could not parse expiration date, not scheduling relevance update");
                }
            }
        }
    }

    /**
     * Prepares a new relevance update. To avoid being unnecessarily pedantic when a screen is
     * turned on or off, we could get multiple relevancy updates for the same pass within a
     * short period of time. To avoid this, we only schedule the next relevance update for a pass
     * if none is currently scheduled, and if the date that is passed as an argument is earlier than
     * the one currently scheduled.
     * @param d
     */
    protected void scheduleRelevanceUpdate(Date d) {
        // A single tagged one-off task carries every pass's next update, so only an earlier date
        // may replace it. Otherwise a later pass could push back an update another pass still
        // needs.
        if ((scheduledRelevanceDate == null) || d.before(scheduledRelevanceDate)) {
            scheduledRelevanceDate = d;

            // The task window is given in seconds. For example, d 90 000 ms away gives delay 90
            // and a window of 90 to 150 seconds.
            long delay;    // in seconds
            Date now = new Date();
            // A date that has already passed runs at once, with a window of 0 to 60 seconds,
            // rather than taking a negative delay.
            if (now.after(d)) {
                delay = 0L;

                Log.d(TAG, "scheduling next relevance update as soon as possible");
            } else {
                delay = (d.getTime() - now.getTime()) / 1000L;

                Log.d(TAG, "scheduling next relevance update in " + delay + " seconds");
            }

            OneoffTask task = new OneoffTask.Builder()
                    .setExecutionWindow(delay, delay + TASK_EXECUTION_WINDOW_LENGTH)
                    .setTag("re.notifica.task.passbook.RelevanceUpdate")
                    .setUpdateCurrent(true)
                    .setService(Notificare.shared().getTaskService())
                    .build();
            GcmNetworkManager.getInstance(Notificare.shared().getApplicationContext()).schedule(task);
        }
    }

    /**
     * Call this when a scheduled relevance update arrives. Clear the previous scheduled relevance
     * update so that if updateRelevantPasses() ends up scheduling another relevance update,
     * we don't ignore the request.
     */
    public void handleScheduledRelevanceUpdate() {
        // This must be cleared before updateRelevantPasses runs. If it were not, every date that
        // pass scheduling asks for would be compared against the date that just fired, and later
        // dates would be dropped.
        scheduledRelevanceDate = null;

        updateRelevantPasses();
    }

    /**
     * Saves a new Pass to the database
     * @param pass Pass
     * @return Row ID of the newly inserted row, or -1 if an error occurred
     */
    private long insert(Passbook pass) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // This starts at 0, not -1. Only db.insert or the parse failure set the value returned.
        long newRowId = 0L;

        db.beginTransaction();
        try {
            Long relevanceDateTimestamp = null;
            try {
                if ((pass.getRelevantDate() != null) && !pass.getRelevantDate().isEmpty()) {
                    Date date = PassbookUtils.parseDate(pass.getRelevantDate());
                    relevanceDateTimestamp = date.getTime();
                }

                Long expirationDateTimestamp = null;
                if ((pass.getExpirationDate() != null) && !pass.getExpirationDate().isEmpty()) {
                    Date date = PassbookUtils.parseDate(pass.getExpirationDate());
                    expirationDateTimestamp = date.getTime();
                }

                final ContentValues values = new ContentValues();
                values.put("pass_json", pass.getOriginalPayload().toString());
                values.put("serial_number", pass.getSerialNumber());
                values.put("voided", pass.isVoided());
                values.put("relevance_date_timestamp", relevanceDateTimestamp);
                values.put("max_distance", pass.getMaxDistance());
                values.put("grouping_identifier", pass.getGroupingIdentifer());
                values.put("pass_type", toPassbookTypeString(pass));
                values.put("expiration_date_timestamp", expirationDateTimestamp);

                newRowId = db.insert("passes", null, values);
                // A failed insert still commits, leaving nothing written, and returns -1 to the
                // caller.
                if (newRowId == -1) {
                    Log.v(TAG, "Error saving pass.");
                }

                db.setTransactionSuccessful();

                Log.v(TAG, "Passed successfully saved.");

            } catch (ParseException e) {
                Log.e(TAG, "Error parsing relevance date String to Date.", e);
                // Returning here skips setTransactionSuccessful, so the finally block rolls back.
                return -1;
            }

        } finally {
            db.endTransaction();
            db.close();
        }

        return newRowId;
    }


    /**
     * Updates the database row for an existing Pass
     * @param pass Pass
     * @return The number of rows updated, or 0 if an error occurred
     */
    protected int update(Passbook pass) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = 0;
        try {
            Long relevanceDateTimestamp = null;
            try {
                if ((pass.getRelevantDate() != null) && !pass.getRelevantDate().isEmpty()) {
                    Date date = PassbookUtils.parseDate(pass.getRelevantDate());
                    relevanceDateTimestamp = date.getTime();
                }

                Long expirationDateTimestamp = null;
                if ((pass.getExpirationDate() != null) && !pass.getExpirationDate().isEmpty()) {
                    Date date = PassbookUtils.parseDate(pass.getExpirationDate());
                    expirationDateTimestamp = date.getTime();
                }

                ContentValues values = new ContentValues();
                values.put("pass_json", pass.getOriginalPayload().toString());
                values.put("serial_number", pass.getSerialNumber());
                values.put("voided", pass.isVoided());
                values.put("relevance_date_timestamp", relevanceDateTimestamp);
                values.put("max_distance", pass.getMaxDistance());
                values.put("grouping_identifier", pass.getGroupingIdentifer());
                values.put("pass_type", toPassbookTypeString(pass));
                values.put("expiration_date_timestamp", expirationDateTimestamp);
                // last_updated_timestamp is written from the pass date here, while insert leaves
                // that column to its default.
                values.put("last_updated_timestamp", pass.getDate().getTime());

                String[] whereArgs = {pass.getSerialNumber()};
                rowsUpdated = db.update("passes",
                        values,
                        NotificareDbHelper.UPDATE_PASSES_WHERE_CLAUSE,
                        whereArgs);

            } catch (ParseException e) {
                Log.e(TAG, "Error parsing relevance date String to Date.", e);
                return rowsUpdated;
            }

        } finally {
            db.close();
        }

        return rowsUpdated;
    }

    private int updateType(Passbook pass) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("pass_type", toPassbookTypeString(pass));

        String[] whereArgs = {pass.getSerialNumber()};
        int rowsUpdated = db.update("passes",
                values,
                NotificareDbHelper.UPDATE_PASSES_WHERE_CLAUSE,
                whereArgs);

        db.close();

        return rowsUpdated;
    }

    /**
     * Deletes the database row for an existing Pass
     * @param pass
     * @return The number of rows deleted
     */
    protected int delete(Passbook pass) {
        int rowsDeleted;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            final String whereClause = String.format("%s = ?", "serial_number");
            final String[] whereArgs = {pass.getSerialNumber()};
            rowsDeleted = db.delete("passes", whereClause, whereArgs);

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
        }

        return rowsDeleted;
    }

    public Set<Passbook> getPasses() {
        return passes;
    }

    private Set<Passbook> getActivePasses() {
        return activePasses;
    }

    public Passbook getPass(String serial) {
        return passesBySerial.get(serial);
    }

    public void addPass(final Passbook pass, final NotificareCallback<Boolean> callback) {
        // Did we already have this pass?
        if (passes.contains(pass)) {
            updatePass(pass, callback);

        } else {
            Log.d(TAG, "adding new passbook " + pass.getSerialNumber());

            // The row is written before registration. If registration fails, the row remains but
            // the pass is not added to the in-memory sets.
            if (insert(pass) != -1) {
                registerPassbook(pass, new NotificareCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean ok) {
                        passes.add(pass);
                        passesBySerial.put(pass.getSerialNumber(), pass);

                        if (!PassbookUtils.isExpiredPass(pass)) {
                            activePasses.add(pass);
                            updateRelevantPass(pass);
                        }

                        callback.onSuccess(true);
                    }

                    @Override
                    public void onError(NotificareError error) {
                        callback.onError(new NotificareError("Error saving passbook."));
                    }
                });

            } else {
                callback.onError(new NotificareError("Error saving passbook."));
            }
        }
    }

    public void updatePass(final Passbook pass, final NotificareCallback<Boolean> callback) {
        if (!passes.contains(pass)) {
            addPass(pass, callback);

        } else {
            final Passbook currentPass = getPass(pass.getSerialNumber());
            // A pass is replaced only when the incoming date is strictly newer. An equal or older
            // one counts as success and changes nothing.
            if (currentPass.getDate().before(pass.getDate())) {
                Log.d(TAG, "updating passbook " + pass.getSerialNumber());

                // update returns 0 both when no row matched and when a date failed to parse.
                if (update(pass) != 0) {
                    registerPassbook(pass, new NotificareCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean ok) {
                            pass.setLastUpdated(pass.getDate());
                            // The pass is removed and added again so that the set holds the new
                            // object, since add does not replace an element that is already equal.
                            passes.remove(pass);
                            passes.add(pass);
                            activePasses.remove(pass);
                            passesBySerial.put(pass.getSerialNumber(), pass);

                            if (!PassbookUtils.isExpiredPass(pass)) {
                                activePasses.add(pass);
                                // Field change intents are sent only for non-expired passes,
                                // comparing the cached pass with the new one.
                                sendPassUpdateIntents(currentPass, pass);
                            }

                            updateRelevantPass(pass);
                            callback.onSuccess(true);
                        }

                        @Override
                        public void onError(NotificareError error) {
                            callback.onError(new NotificareError("Error updating passbook."));
                        }
                    });

                } else {
                    callback.onError(new NotificareError("Error updating passbook."));
                }

            } else {
                Log.d(TAG, "not updating passbook " + pass.getSerialNumber());
                callback.onSuccess(true);
            }
        }
    }

    public void removePass(final Passbook pass, final NotificareCallback<Boolean> callback) {
        Log.d(TAG, "removing passbook " + pass.getSerialNumber());

        // The remote registration is removed only after a row has been deleted. If unregistering
        // fails, memory still holds the pass while the database no longer does.
        if (delete(pass) > 0) {
            unregisterPassbook(pass, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean ok) {
                    passes.remove(pass);
                    activePasses.remove(pass);
                    passesBySerial.remove(pass.getSerialNumber());

                    sendRelevanceEndedIntent(pass);
                    callback.onSuccess(true);
                }

                @Override
                public void onError(NotificareError error) {
                    callback.onError(new NotificareError("Error removing passbook."));
                }
            });

        } else {
            callback.onError(new NotificareError("Error removing passbook."));
        }
    }

    /**
     * Called when a pass has become relevant, which causes the relevance intent to be sent.
     */
    public void startPassRelevance(Passbook pass, String relevanceText) {
        // The started intent is sent again only when the pass is newly relevant or its text has
        // changed. Repeated checks with the same text send nothing.
        if (!relevantPasses.contains(pass) || !relevanceText.equals(relevantTexts.get(pass))) {
            relevantPasses.add(pass);
            relevantTexts.put(pass, relevanceText);
            sendRelevanceStartedIntent(pass, relevanceText);
        }
    }

    /**
     * Called when a pass is no longer relevant, which causes the relevance ended intent to be sent
     * @param pass
     */
    public void endPassRelevance(Passbook pass) {
        if (relevantPasses.contains(pass)) {
            relevantPasses.remove(pass);
            relevantTexts.remove(pass);
        }

        // The ended intent is sent even when the pass was not in relevantPasses, so callers may
        // cause repeated ended broadcasts.
        sendRelevanceEndedIntent(pass);
    }

    public boolean isInWallet(Passbook pass) {
        return (pass != null) && (getPass(pass.getSerialNumber()) != null);
    }

    /**
     * Checks whether a pass is relevant the current point in time
     * @param pass
     */
    private Boolean checkPassRelevance(Passbook pass) {
        // An unparseable relevant date counts as not relevant, not as an error.
        Boolean relevant = false;

        // is this pass relevant, given the current date and time?
        if ((pass.getRelevantDate() != null) && !pass.getRelevantDate().isEmpty()) {
            try {
                Date relevantDate = PassbookUtils.parseDate(pass.getRelevantDate());
                Calendar cal = Calendar.getInstance();

                // by default, assume we'll become relevant relevanceHours hours before the relevancy date
                // if the pass has locations or beacons associated with it, we have to be less pedantic
                // about when passes become relevant
                int relevanceHours = Notificare.shared().getPassbookRelevanceHours();
                if (((pass.getLocations() != null) && !pass.getLocations().isEmpty())
                        || ((pass.getBeacons() != null) && !pass.getBeacons().isEmpty())) {
                    relevanceHours *= 2;
                }

                // cal starts at now, so this tests now minus h < relevantDate < now plus h. That
                // is the same window scheduleRelevanceUpdate(Passbook) computes around the
                // relevant date, seen from the other side. Both ends are exclusive.
                cal.add(Calendar.HOUR, -relevanceHours);
                if (relevantDate.after(cal.getTime())) {
                    // relevant if the relevant date also lies before now + relevanceHours
                    cal.add(Calendar.HOUR, relevanceHours * 2);
                    relevant = relevantDate.before(cal.getTime());
                }

            } catch (ParseException e) {
                Log.w(TAG, "could not parse relevant date, assuming pass is not relevant for current date");
            }
        }

        return relevant;
    }

    /**
     * Update all passes for relevance
     */
    public void updateRelevantPasses() {
        // iterate over a copy, since expired passes are removed from the active passes
        for (Passbook pass : new ArrayList<>(getActivePasses())) {
            updateRelevantPass(pass);
        }
    }

    private void updateRelevantPass(Passbook pass) {
        Log.d(TAG, "updating relevancy for pass " + pass.getSerialNumber());

        if (PassbookUtils.isExpiredPass(pass)) {
            endPassRelevance(pass);
            activePasses.remove(pass);

        } else {
            Boolean relevantForLocation = false;
            Boolean relevantForDate = false;
            Boolean relevantForBeacon = false;
            PassbookLocation passbookLocation = null;
            PassbookBeacon passbookBeacon = null;

            // A pass with no relevant date starts out relevant. Beacons or locations then decide,
            // and a pass with none of these is ended, because relevantForDate stays false.
            Boolean relevant = true;
            if ((pass.getRelevantDate() != null) && !pass.getRelevantDate().isEmpty()) {
                relevantForDate = checkPassRelevance(pass);
                if (!relevantForDate) {
                    relevant = false;
                }
            }

            // Beacons are checked before locations. When both match, the beacon's relevance text
            // wins.
            if (relevant) {
                // pass is relevant for date, so check for beacons and locations
                if (((pass.getBeacons() != null) && !pass.getBeacons().isEmpty())) {
                    // check whether here are any nearby beacons relevant for this pass
                    Set<NotificareBeacon> beacons = Notificare.shared().getEnteredBeacons();
                    if ((beacons != null) && !beacons.isEmpty()) {
                        for (NotificareBeacon beacon : beacons) {
                            passbookBeacon = findPassRelevanceForBeacon(pass, beacon);
                            if (passbookBeacon != null) {
                                relevantForBeacon = true;
                                break;
                            }
                        }
                    }
                    if (relevantForBeacon) {
                        Log.d(TAG, "pass " + pass.getSerialNumber() + " is relevant for beacon");
                        startPassRelevance(pass, getBeaconRelevanceText(passbookBeacon));

                    } else {
                        // check whether there are any locations relevant for this pass
                        Location location = Notificare.shared().getCurrentLocation();
                        if (((pass.getLocations() != null) && !pass.getLocations().isEmpty())) {
                            // pass is not relevant for beacon, so check for location
                            if (location != null) {
                                passbookLocation = findPassRelevanceForLocation(pass, location);
                                if (passbookLocation != null) {
                                    relevantForLocation = true;
                                }
                            }
                            if (relevantForLocation) {
                                Log.d(TAG, "pass " + pass.getSerialNumber() + " is relevant for location");
                                startPassRelevance(pass, getLocationRelevanceText(passbookLocation));

                            } else {
                                // pass is neither relevant for location nor for current beacons, so end relevance
                                Log.d(TAG, "pass " + pass.getSerialNumber() + " is not relevant for date or location");
                                endPassRelevance(pass);
                            }

                        } else {
                            // pass is neither relevant for location nor for current beacons, so end relevance
                            Log.d(TAG, "pass " + pass.getSerialNumber() + " is not relevant for date or location");
                            endPassRelevance(pass);
                        }
                    }

                } else {
                    // check whether there are any locations relevant for this pass
                    Location location = Notificare.shared().getCurrentLocation();
                    if (((pass.getLocations() != null) && !pass.getLocations().isEmpty())) {
                        if (location != null) {
                            passbookLocation = findPassRelevanceForLocation(pass, location);
                            if (passbookLocation != null) {
                                relevantForLocation = true;
                            }
                        }
                        if (relevantForLocation) {
                            Log.d(TAG, "pass " + pass.getSerialNumber() + " is relevant for location");
                            startPassRelevance(pass, getLocationRelevanceText(passbookLocation));

                        } else {
                            // pass is neither relevant for location nor for current beacons, so end relevance
                            Log.d(TAG, "pass " + pass.getSerialNumber() + " is not relevant for date or location");
                            endPassRelevance(pass);
                        }
                    } else {
                        // this pass is relevant for date only
                        if (relevantForDate) {
                            Log.d(TAG, "pass " + pass.getSerialNumber() + " is relevant for date");
                            startPassRelevance(pass, getAbsoluteDateRelevanceText(pass));

                        } else {
                            // pass is neither relevant for date nor for current location
                            Log.d(TAG, "pass " + pass.getSerialNumber() + " is not relevant for date or location");
                            endPassRelevance(pass);
                        }
                    }
                }

            } else {
                // pass is neither relevant for date nor for any other criteria, so end relevance
                Log.d(TAG, "pass " + pass.getSerialNumber() + " is not relevant for date or location");
                endPassRelevance(pass);
            }

            // schedule another relevance update
            scheduleRelevanceUpdate(pass);
        }
    }

    /**
     * Update all passes for relevant location
     */
    public void updateRelevantPasses(Location location) {
        Log.d(TAG, "updating relevant passes for location");
        // iterate over a copy, since expired passes are removed from the active passes
        for (Passbook pass : new ArrayList<>(getActivePasses())) {
            updateRelevantPass(pass, location);
        }
    }

    private void updateRelevantPass(Passbook pass, Location location) {
        Log.d(TAG, "updating relevancy for pass " + pass.getSerialNumber() + " for location");

        if (PassbookUtils.isExpiredPass(pass)) {
            endPassRelevance(pass);
            activePasses.remove(pass);

        } else {
            // let's see if this pass is relevant for the date and the given location
            if ((pass.getRelevantDate() != null) && !pass.getRelevantDate().isEmpty()) {
                if (!checkPassRelevance(pass)) {
                    endPassRelevance(pass);
                    return;
                }
            }

            // if pass is relevant for this location, start relevance
            if (((pass.getLocations() != null) && !pass.getLocations().isEmpty()) && (location != null)) {
                PassbookLocation passbookLocation = findPassRelevanceForLocation(pass, location);
                if (passbookLocation != null) {
                    Log.d(TAG, "passbook " + pass.getSerialNumber() + " is relevant for this location");
                    startPassRelevance(pass, getLocationRelevanceText(passbookLocation));
                    return;
                }
            }

            // pass is not relevant for this location. Let's see if it is relevant for one of
            // the entered beacons before ending relevance
            if (((pass.getBeacons() != null) && !pass.getBeacons().isEmpty())) {
                // if the passbook has associated beacons, then it's either active due to one of its
                // locations or due to one of the beacons, doesn't matter which, it's active
                Boolean relevantForBeacon = false;
                Set<NotificareBeacon> beacons = Notificare.shared().getEnteredBeacons();
                if ((beacons != null) && !beacons.isEmpty()) {
                    for (NotificareBeacon beacon : beacons) {
                        if (findPassRelevanceForBeacon(pass, beacon) != null) {
                            relevantForBeacon = true;
                            break;
                        }
                    }
                }
                if (relevantForBeacon) {
                    Log.d(TAG, "passbook " + pass.getSerialNumber() + " is not relevant for this location, but still relevant for beacon");
                    return;
                } else {
                    Log.d(TAG, "not relevant for beacons, and passbook " + pass.getSerialNumber() + " is not relevant for this location");
                    endPassRelevance(pass);
                }

            } else if ((pass.getRelevantDate() == null) || pass.getRelevantDate().isEmpty()) {
                // If no relevance was found from the location updated, and no
                // relevantDate was set, we can end relevance
                // (if relevantDate was set, we don't know. Could be in the future)
                Log.d(TAG, "no beacons, and passbook " + pass.getSerialNumber() + " is not relevant for this location");
                endPassRelevance(pass);
            }
        }
    }

    private PassbookLocation findPassRelevanceForLocation(Passbook pass, Location location) {
        PassbookLocation passbookLocation = null;

        if (PassbookUtils.isExpiredPass(pass)) {
            Log.d(TAG, "not checking location relevance for passbook "  + pass.getSerialNumber() + " because it has expired");

        } else {
            if ((pass.getLocations() != null) && !pass.getLocations().isEmpty()) {
                double maxDistance;
                // Boarding passes and event tickets use the large radius and other types use the
                // small one. A pass's own maxDistance can only shrink the radius, never widen it.
                if ((pass.getPassbookType() == Passbook.PassbookType.BOARDING_PASS)
                        || (pass.getPassbookType() == Passbook.PassbookType.EVENT_TICKET)) {
                    maxDistance = Notificare.shared().getPassbookLargeRadius();
                } else {
                    maxDistance = Notificare.shared().getPassbookSmallRadius();
                }
                if ((pass.getMaxDistance() != null) && (pass.getMaxDistance() < maxDistance)) {
                    maxDistance = pass.getMaxDistance();
                }

                for (final PassbookLocation l : pass.getLocations()) {
                    Location loc = new Location("");
                    loc.setLatitude(l.getLatitude());
                    loc.setLongitude(l.getLongitude());
                    // distanceTo returns metres. The first location within range is used, in list
                    // order.
                    if (loc.distanceTo(location) <= maxDistance) {
                        passbookLocation = l;
                        break;
                    }
                }

            } else {
                Log.d(TAG, "not checking location relevance for passbook "  + pass.getSerialNumber() + " because it has no relevance data for location");
            }
        }

        return passbookLocation;
    }

    /**
     * Update all passes for relevant beacon
     */
    public void updateRelevantPasses(NotificareBeacon beacon) {
        // iterate over a copy, since expired passes are removed from the active passes
        for (Passbook pass : new ArrayList<>(getActivePasses())) {
            updateRelevantPass(pass, beacon);
        }
    }

    private void updateRelevantPass(Passbook pass, NotificareBeacon beacon) {
        if (PassbookUtils.isExpiredPass(pass)) {
            endPassRelevance(pass);
            activePasses.remove(pass);

        } else {
            PassbookLocation passbookLocation = null;
            PassbookBeacon passbookBeacon = null;

            // let's see if this pass is relevant for the date
            if ((pass.getRelevantDate() != null) && !pass.getRelevantDate().isEmpty()) {
                if (!checkPassRelevance(pass)) {
                    Log.d(TAG, "passbook " + pass.getSerialNumber() + " is not relevant at this time");
                    endPassRelevance(pass);
                    return;
                }
            }

            // if pass is relevant for this beacon, start relevance
            if (((pass.getBeacons() != null) && !pass.getBeacons().isEmpty())) {
                passbookBeacon = findPassRelevanceForBeacon(pass, beacon);
                if (passbookBeacon != null) {
                    Log.d(TAG, "passbook " + pass.getSerialNumber() + " is relevant for this beacon");
                    startPassRelevance(pass, getBeaconRelevanceText(passbookBeacon));
                    return;
                }
            }

            // pass has not been found to be relevant for this beacon,
            // so check the current location's relevance to make sure we've not missed anything
            if (((pass.getLocations() != null) && !pass.getLocations().isEmpty())) {
                Location location = Notificare.shared().getCurrentLocation();
                if (location != null) {
                    passbookLocation = findPassRelevanceForLocation(pass, location);
                    // A location match leaves the current relevance as it is. Only a missing match
                    // ends it.
                    if (passbookLocation == null) {
                        // pass is not relevant for either date, no beacon nor location, so end relevance
                        Log.d(TAG, "passbook " + pass.getSerialNumber() + " is not relevant for this beacon");
                        endPassRelevance(pass);
                    }

                } else {
                    // If no relevantDate was set, we can end relevance
                    // (if relevantDate was set, we don't know. Could be in the future)
                    if ((pass.getRelevantDate() == null) || pass.getRelevantDate().isEmpty()) {
                        Log.d(TAG, "passbook " + pass.getSerialNumber() + " is not relevant for this beacon");
                        endPassRelevance(pass);
                    }
                }

            } else {
                // If no relevance was found from the beacon updated, and no
                // relevantDate was set, we can end relevance
                // (if relevantDate was set, we don't know. Could be in the future)
                if ((pass.getRelevantDate() == null) || pass.getRelevantDate().isEmpty()) {
                    Log.d(TAG, "passbook " + pass.getSerialNumber() + " is not relevant for this beacon");
                    endPassRelevance(pass);
                }
            }
        }
    }

    private PassbookBeacon findPassRelevanceForBeacon(Passbook pass, NotificareBeacon beacon) {
        PassbookBeacon passbookBeacon = null;

        // Without an app proximity UUID no beacon can match, so the check stops early.
        if ((Notificare.shared().getApplicationInfo() == null)
                || (Notificare.shared().getApplicationInfo().getRegionConfig() == null)
                || (Notificare.shared().getApplicationInfo().getRegionConfig().getProximityUUID() == null)) {
            Log.w(TAG, "can not check location relevance for passbook "  + pass.getSerialNumber() + " because app has no beacon config");

        } else if (PassbookUtils.isExpiredPass(pass)) {
            Log.d(TAG, "not checking location relevance for passbook "  + pass.getSerialNumber() + " because it has expired");

        } else if ((pass.getBeacons() != null) && !pass.getBeacons().isEmpty()) {
            for (final PassbookBeacon b : pass.getBeacons()) {
                // Pass beacons are compared with the app's configured proximity UUID. The UUID of
                // the detected beacon is not used.
                String proximityUUID = Notificare.shared().getApplicationInfo().getRegionConfig().getProximityUUID();
                Log.d(TAG, "checking relevance of " + b.getProximityUUID() + "/" + b.getMajor() + "/" + b.getMinor() + " for " + proximityUUID + "/" + beacon.getMajor() + "/" + beacon.getMinor());

                if ((b.getProximityUUID() != null)
                        && (Notificare.shared().getBeaconClient() != null)
                        && b.getProximityUUID().equals(proximityUUID)) {

                    // A null major matches any beacon with the right UUID. A null minor matches
                    // any minor under the given major.
                    if (b.getMajor() == null) {
                        // we don't care about major or minor, so we'll say this is relevant
                        passbookBeacon = b;
                        break;
                    } else if ((b.getMajor().shortValue() == (short) beacon.getMajor()) &&
                            ((b.getMinor() == null) || (b.getMinor().shortValue() == (short) beacon.getMinor()))) {
                        // this is the beacon we're looking for
                        passbookBeacon = b;
                        break;
                    }
                }
            }

        } else {
            Log.d(TAG, "not checking location relevance for passbook "  + pass.getSerialNumber() + " because it has no relevance data for beacons");
        }

        return passbookBeacon;
    }

    /**
     * Gets the URL regex for a Notificare-hosted Passbook
     */
    private static String getNotificarePassbookUrlRegex() {
        // The base URL is quoted so that its dots and slashes match literally. Only a UUID-shaped
        // path segment after /pass/pkpass/ is accepted.
        return String.format("^%s/pass/pkpass/[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}$", Pattern.quote(Notificare.shared().getPushApiBaseUrl()));
    }

    /**
     * Checks if a notification contains a Notificare-hosted Passbook
     *
     * @param notification Notification
     * @return true or false
     */
    public static boolean isNotificarePassbook(NotificareNotification notification) {
        boolean yup = false;
        // getType is called without a null check, so a notification with a null type throws here.
        if (notification != null && notification.getType().equals(NotificareNotification.TYPE_PASSBOOK)) {
            // Only the first content item is examined, and its data is cast to String.
            if (notification.getContent().size() > 0) {
                NotificareContent content = notification.getContent().get(0);
                if (content != null) {
                    String s = (String) content.getData();
                    if (s != null && s.matches(getNotificarePassbookUrlRegex())) {
                        yup = true;
                    }
                } else {
                    Log.w(TAG, "Notification content is null");
                }
            } else {
                Log.w(TAG, "Notification content is empty");
            }
        }
        return yup;
    }

    /**
     * These strings are what the pass_type column holds and must stay in step with toPassbookType.
     */
    private static String toPassbookTypeString(Passbook pass) {
        String typeStr;
        // This switch throws if the pass type is null, so insert, update and updateType need a
        // type set first.
        switch (pass.getPassbookType()) {
            case BOARDING_PASS:
                typeStr = "boarding";
                break;
            case COUPON:
                typeStr = "coupon";
                break;
            case EVENT_TICKET:
                typeStr = "ticket";
                break;
            case GENERIC:
                typeStr = "generic";
                break;
            case STORE_CARD:
                typeStr = "card";
                break;
            default:
                typeStr = null;
        }
        return typeStr;
    }

    private static Passbook.PassbookType toPassbookType(String typeStr) {
        Passbook.PassbookType type;
        // This switch throws on a null typeStr. An unknown string maps to null.
        switch (typeStr) {
            case "boarding":
                type = Passbook.PassbookType.BOARDING_PASS;
                break;
            case "coupon":
                type = Passbook.PassbookType.COUPON;
                break;
            case "ticket":
                type = Passbook.PassbookType.EVENT_TICKET;
                break;
            case "generic":
                type = Passbook.PassbookType.GENERIC;
                break;
            case "card":
                type = Passbook.PassbookType.STORE_CARD;
                break;
            default:
                type = null;
        }
        return type;
    }
}
