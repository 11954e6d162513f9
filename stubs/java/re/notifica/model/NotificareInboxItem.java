// Stand-in for the SDK's inbox item: a notification, its device inbox item id, read status and time.
// Items are equal when they hold the same notification, the inbox table's key.
package re.notifica.model;

import java.util.Date;

public class NotificareInboxItem {
    private final String itemId;
    private final NotificareNotification notification;
    private boolean status;
    private final Date timestamp;

    public NotificareInboxItem(String itemId, NotificareNotification notification, boolean status, Date timestamp) {
        this.itemId = itemId;
        this.notification = notification;
        this.status = status;
        this.timestamp = timestamp;
    }

    /**
     * An item stamped with its notification's time, or now when the notification has none.
     */
    public NotificareInboxItem(String itemId, NotificareNotification notification, boolean status) {
        this(itemId, notification, status, notification.getTime() != null ? notification.getTime() : new Date());
    }

    public String getItemId() {
        return itemId;
    }

    public NotificareNotification getNotification() {
        return notification;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof NotificareInboxItem
                && notification.getNotificationId().equals(((NotificareInboxItem) o).notification.getNotificationId());
    }

    @Override
    public int hashCode() {
        return notification.getNotificationId().hashCode();
    }
}
