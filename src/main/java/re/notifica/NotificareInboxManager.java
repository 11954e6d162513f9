package re.notifica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.database.NotificareDbHelper;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.util.Log;

public class NotificareInboxManager {
    private static final String TAG = NotificareInboxManager.class.getSimpleName();

    /**
     * Default constructor. Initializes the internal inbox database instance and queries the inbox
     * for its previous state.
     *
     * @param context An Android Context. Should be the Application Context.
     */
    public NotificareInboxManager(Context context) {
        dbHelper = new NotificareDbHelper(context);

        // Orders newest first. Equal items compare as 0 so contains and remove can find them; two
        // unequal items with the same timestamp are ordered by notification ID, so the set keeps
        // both of them.
        items = new TreeSet<>(new Comparator<NotificareInboxItem>() {
            @Override
            public int compare(NotificareInboxItem lhs, NotificareInboxItem rhs) {
                if (lhs.equals(rhs)) {
                    return 0;
                }
                int result = rhs.getTimestamp().compareTo(lhs.getTimestamp());
                return result != 0 ? result : lhs.getNotification().getNotificationId().compareTo(rhs.getNotification().getNotificationId());
            }
        });
        deviceInboxItems = new HashMap<>();
        load();
    }

    private NotificareDbHelper dbHelper;
    private SortedSet<NotificareInboxItem> items; // sorted automatically by date
    private Map<String, NotificareInboxItem> deviceInboxItems;
    private int unreadCount = 0;

    /**
     * Loads full inbox contents from the local inbox database.
     *
     */
    public void load() {
        Log.d(TAG, "reloading inbox items from DB");
        items.clear();
        deviceInboxItems.clear();
        int count = 0;
        // The database is closed again in finally; every helper method here opens and closes its
        // own handle.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("inbox", null, null, null, null, null, null);
        try {
            NotificareInboxItem item;
            while (cursor.moveToNext()) {
                String itemId = cursor.getString(cursor.getColumnIndex("item_id"));
                String notificationJSON = cursor.getString(cursor.getColumnIndex("notification_json"));

                // One bad JSON row aborts the rest of the load and leaves unreadCount at its
                // previous value.
                NotificareNotification notification = new NotificareNotification(new JSONObject(notificationJSON));

                Boolean status = (cursor.getInt(cursor.getColumnIndex("status"))) != 0;

                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

                Log.v(TAG, "loaded inbox item for notification " + notification.getNotificationId() + " with status " + status);

                if (!status) {
                    ++count;
                }

                // A stored timestamp of 0 falls back to the item constructor without a date.
                if (timestamp != 0) {
                    item = new NotificareInboxItem(itemId, notification, status, new Date(timestamp));
                } else {
                    item = new NotificareInboxItem(itemId, notification, status);
                }

                items.add(item);
                // Items without a device item ID are only reachable through the sorted set.
                if (itemId != null) {
                    deviceInboxItems.put(itemId, item);
                }
            }
            unreadCount = count;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Uses the notification ID as row key; a duplicate key makes insert return -1, which addItem
     * uses to avoid counting an item as unread twice.
     */
    protected long insert(NotificareInboxItem item) {
        long result = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("_id", item.getNotification().getNotificationId());
            values.put("item_id", item.getItemId());
            values.put("notification_json", item.getNotification().toJSONObject().toString());
            values.put("status", item.getStatus());
            values.put("timestamp", item.getTimestamp().getTime());
            result = db.insert("inbox", null, values);
            Log.v(TAG, "inserted inbox item " + item.getNotification().getNotificationId() + " with result " + result);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            db.close();
        }

        return result;
    }

    protected int update(NotificareInboxItem item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", true);
        int result = db.update("inbox", values, NotificareDbHelper.UPDATE_INBOX_WHERE_CLAUSE, new String[]{item.getNotification().getNotificationId()});
        Log.v(TAG, "updated inbox item " + item.getNotification().getNotificationId() + " with result " + result);
        db.close();

        return result;
    }

    protected int delete(NotificareInboxItem item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.delete("inbox", NotificareDbHelper.DELETE_WHERE_CLAUSE, new String[]{item.getNotification().getNotificationId()});
        Log.v(TAG, "deleted inbox item " + item.getNotification().getNotificationId() + " with result " + result);
        db.close();

        return result;
    }

    protected int deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.delete("inbox", null, null);
        Log.v(TAG, "deleted all items from inbox with result " + result);
        db.close();

        return result;
    }

    /**
     * Get the current list of inbox items sorted by descending order of timestamp.
     *
     * @return the list of inbox items
     */
    public SortedSet<NotificareInboxItem> getItems() {
        return items;
    }

    /**
     * Get a specific inbox item using its device item ID
     *
     * @param itemId ID for the inbox item
     * @return the inbox item
     */
    public NotificareInboxItem getItem(String itemId) {
        return deviceInboxItems.get(itemId);
    }

    /**
     * Gets the number of unread inbox items.
     *
     * @return the number of unread items
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Gets the modification date for the last-modified inbox item.
     *
     * @return the last modified date (or null if inbox is empty)
     */
    public Date getLastModified() {
        // The set is sorted newest first, so first() is the most recent timestamp.
        return items.size() > 0 ? items.first().getTimestamp() : null;
    }

    private static final int FETCH_INBOX_LIMIT = 2;

    private void fetchItems(final int skip, final int limit, final NotificareCallback<Boolean> callback) {
        Log.d(TAG, "fetching " + limit + " items, skipping " + skip);
        // Always requests FETCH_INBOX_LIMIT items; the limit argument only appears in the log. A
        // page shorter than the limit ends the recursion; a full page asks for the next one.
        Notificare.shared().fetchInboxItems(skip, FETCH_INBOX_LIMIT, new NotificareCallback<List<NotificareInboxItem>>() {
            @Override
            public void onSuccess(List<NotificareInboxItem> result) {
                for (NotificareInboxItem item : result) {
                    addItem(item);
                }
                if (result.size() < FETCH_INBOX_LIMIT) {
                    callback.onSuccess(true);
                } else {
                    Log.d(TAG, "more items to fetch");
                    fetchItems(skip + FETCH_INBOX_LIMIT, FETCH_INBOX_LIMIT, callback);
                }
            }

            @Override
            public void onError(NotificareError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Reloads the inbox from the service.
     *
     * @param callback A callback. Receives true when all items are fetched.
     */
    public void reloadItems(NotificareCallback<Boolean> callback) {
        reloadItems(false, callback);
    }

    /**
     * Reloads the inbox from the service. If the clearFirst parameter is true, this will first delete all
     * items from the inbox. Otherwise, this has the same behavior as {@link NotificareInboxManager#reloadItems(NotificareCallback)}.
     *
     * @param callback A callback. Receives true when all items are fetched.
     * @param clearFirst Clears all existing inbox items first.
     */
    public void reloadItems(boolean clearFirst, NotificareCallback<Boolean> callback) {
        // Without clearFirst, fetched items replace existing ones through addItem.
        if (clearFirst) {
            // remove all items stored previously and reset the unread count
            items.clear();
            deviceInboxItems.clear();
            deleteAll();
            unreadCount = 0;
        }
        // fetch items from the inbox
        fetchItems(0, FETCH_INBOX_LIMIT, callback);
    }

    /**
     * Adds a specific item to the fetched inbox (e.g. after the app received a push notification with inbox data)
     *
     * @param item the inbox item to add
     */
    public void addItem(NotificareInboxItem item) {
        if (item == null) {
            return;
        }

        Log.d(TAG, "adding item to inbox");
        // remove item if it's already exists in the set. TreeSet doesn't replace items.

        if (items.contains(item)) {
            Log.d(TAG, "item was already there, replacing");
            if (item.getItemId() != null) {
                NotificareInboxItem originalItem = deviceInboxItems.get(item.getItemId());
                if (originalItem != null && !originalItem.getStatus()) {
                    // the item is unread: decrement the unreadCount
                    Log.d(TAG, "item was unread, decrementing unread count");
                    --unreadCount;
                }
            } else {
                // tailSet starts at the element equal to item, so its first entry is the stored
                // copy.
                List<NotificareInboxItem> itemList = new ArrayList<>(items.tailSet(item));
                if (itemList.size() > 0 && !itemList.get(0).getStatus()) {
                    // the item is unread: decrement the unreadCount
                    Log.d(TAG, "item was unread, decrementing unread count");
                    --unreadCount;
                }
            }

            items.remove(item);
            delete(item);
        }
        if (item.getItemId()!= null) {
            deviceInboxItems.put(item.getItemId(), item);
        }
        items.add(item);
        // The count only rises when the row is new, since an existing row makes insert fail.
        if (insert(item) != -1 && !item.getStatus()) {
            // the item is new and unread: increment the unreadCount
            Log.d(TAG, "item inserted, increment unread count");
            ++unreadCount;
        }
    }

    /**
     * Removes a specific item from the fetched inbox.
     *
     * This will also cancel any Android device notifications currently displayed by the OS.
     *
     * @param item the inbox item to remove
     */
    public void removeItem(NotificareInboxItem item) {
        if (item == null) {
            return;
        }

        Log.d(TAG, "removing item from inbox");
        items.remove(item);
        int deleted = delete(item);
        if (item.getItemId() != null) {
            deviceInboxItems.remove(item.getItemId());
            Notificare.shared().cancelNotification(item.getItemId());
        } else {
            Notificare.shared().cancelNotification(item.getNotification().getNotificationId());
        }
        // Decrements only when a database row was actually deleted.
        if (deleted > 0 && !item.getStatus()) {
            // the removed item wasn't read, so decrement the unreadCount
            --unreadCount;
        }
    }

    /**
     *  Marks an existing item as read.
     *
     * @param item the item to mark as read
     */
    public void markItem(NotificareInboxItem item) {
        if (item == null) {
            return;
        }

        Log.d(TAG, "marking item in inbox");
        item.setStatus(true);
        if (item.getItemId() != null) {
            markItem(item.getItemId());
        } else {
            // no device item ID stored with the item, look it up in the sorted set

            List<NotificareInboxItem> itemList = new ArrayList<>(items.tailSet(item));
            if (itemList.size() > 0) {
                itemList.get(0).setStatus(true);
            }
            Notificare.shared().cancelNotification(item.getNotification().getNotificationId());
            // update the DB
            if(update(item) > 0) {
                --unreadCount;
            }
        }
    }

    /**
     * Marks an existing item as read given its device item ID.
     *
     * @param itemId the ID of the item to mark as read
     */
    public void markItem(String itemId) {
        if (itemId == null) {
            return;
        }
        // cancel the notification (if showing)
        Notificare.shared().cancelNotification(itemId);
        // mark the item as read

        NotificareInboxItem deviceInboxItem = deviceInboxItems.get(itemId);
        if (deviceInboxItem != null) {
            deviceInboxItem.setStatus(true);
            // Counts down only when a database row actually changed, so marking twice does not
            // double-count.
            if(update(deviceInboxItem) > 0) {
                --unreadCount;
            }
        }
    }

    /**
     * Removes all items from the inbox.
     *
     * This will also cancel all existing Android device notifications currently shown by the OS.
     */
    public void clearInbox() {
        Log.d(TAG, "clearing inbox");
        items.clear();
        deviceInboxItems.clear();
        deleteAll();
        Notificare.shared().cancelNotifications();
        unreadCount = 0;
    }
}
