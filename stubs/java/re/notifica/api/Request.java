// Stand-in for the SDK's API request: one HttpURLConnection call on a background thread, its Response
// handed to the callback on the main thread.
package re.notifica.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;

public class Request {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "notificare-request");
        thread.setDaemon(true);
        return thread;
    });

    private final URL url;
    private final String method;
    private final boolean json;
    private final JSONObject body;
    private final Callback callback;

    public Request(URL url, String method, boolean json, JSONObject body, Callback callback) {
        this.url = url;
        this.method = method;
        this.json = json;
        this.body = body;
        this.callback = callback;
    }

    public void call() {
        callback.onStart();
        final Handler main = new Handler(Looper.getMainLooper());
        final Context launched = Notificare.shared().getApplicationContext();
        EXECUTOR.execute(() -> {
            final Response response = perform();
            main.post(() -> {
                // An answer meant for an application launched before (a relaunch in the same process) is dropped.
                if (Notificare.shared().getApplicationContext() == launched) {
                    callback.onCompleted(response);
                }
            });
        });
    }

    private Response perform() {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (json) {
                connection.setRequestProperty("Accept", "application/json");
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            connection.disconnect();
            return new Response(code, text, code / 100 == 2 ? null : new NotificareError(method + " " + url.getPath() + " answered " + code + ": " + text));
        } catch (IOException e) {
            return new Response(0, null, new NotificareError(method + " " + url.getPath() + " failed: " + e));
        }
    }

    /**
     * Calls the API server at path (below the base URL) and hands its JSON answer to the callback.
     */
    public static void send(String method, String path, JSONObject body, final NotificareCallback<JSONObject> callback) {
        try {
            new Request(new URL(Notificare.shared().getPushApiBaseUrl() + path), method, true, body, new Callback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onCompleted(Response response) {
                    if (response.getError() != null) {
                        callback.onError(response.getError());
                        return;
                    }
                    JSONObject result;
                    try {
                        result = response.getResponseString().isEmpty() ? new JSONObject() : new JSONObject(response.getResponseString());
                    } catch (JSONException e) {
                        callback.onError(new NotificareError("JSON parse error"));
                        return;
                    }
                    callback.onSuccess(result);
                }
            }).call();
        } catch (MalformedURLException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    /**
     * A JSON object of the given key/value pairs; a null value leaves its key out.
     */
    public static JSONObject body(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                result.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }
}
