// Stand-in for the play-services task scheduler: a scheduled task runs on the main looper when its window
// opens; a task with the same tag and updateCurrent replaces the pending one, without updateCurrent it is dropped.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    private static final String TAG = "GcmNetworkManager";
    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GcmNetworkManager(app);
        }
        return instance;
    }

    public synchronized void schedule(final Task task) {
        Runnable old = pending.get(task.tag);
        if (old != null) {
            if (!task.updateCurrent) {
                return;
            }
            handler.removeCallbacks(old);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (GcmNetworkManager.this) {
                    pending.remove(task.tag);
                }
                try {
                    int result = task.service.getDeclaredConstructor().newInstance().run(context, task.tag);
                    Log.d(TAG, "task " + task.tag + " finished with " + result);
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "can not create " + task.service.getName(), e);
                }
            }
        };
        pending.put(task.tag, run);
        // Fires exactly at windowStart and ignores windowEnd; the play-services scheduler runs a
        // task at some point within its window, off the main thread.
        handler.postDelayed(run, task.windowStart * 1000L);
    }
}
