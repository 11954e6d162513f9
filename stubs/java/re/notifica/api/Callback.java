// Stand-in for the SDK's request callback: onStart when the call begins, onCompleted on the main thread.
package re.notifica.api;

public interface Callback {
    void onStart();

    void onCompleted(Response response);
}
