// Stand-in for the SDK's result callback: one of the two methods is called once, on the main thread.
package re.notifica;

public interface NotificareCallback<T> {
    void onSuccess(T result);

    void onError(NotificareError error);
}
