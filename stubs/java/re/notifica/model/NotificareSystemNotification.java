// Stand-in for the SDK's system notification types (the systemType of a system push).
package re.notifica.model;

public class NotificareSystemNotification {
    public static final String TYPE_APPLICATION_INFO = "re.notifica.notification.system.Application";
    public static final String TYPE_PASSBOOK = "re.notifica.notification.system.Passbook";
}
