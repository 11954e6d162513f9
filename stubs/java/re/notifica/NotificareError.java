// Stand-in for the SDK's error: a failed request, a refused answer or an unreadable one.
package re.notifica;

public class NotificareError extends Exception {
    public NotificareError(String message) {
        super(message);
    }
}
