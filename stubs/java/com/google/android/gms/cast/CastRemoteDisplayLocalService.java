// Stand-in for the play-services cast service that shows the app on a remote display; stopping it runs a
// play-services Task whose completion zzaa logs before clearing the display.
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public class CastRemoteDisplayLocalService extends Service {
    private static final String TAG = "CastRemoteDisplay";
    private Display display;

    public void startRemoteDisplay(Display display) {
        this.display = display;
        zzdo("remote display started on " + display.getDisplayId());
    }

    public Display getDisplay() {
        return display;
    }

    /** Fails when no display is shown or it is gone; completes on the main looper. */
    public Task<Void> stopRemoteDisplay() {
        final Display shown = display;
        Task<Void> task = Tasks.call(new Callable<Void>() {
            @Override
            public Void call() {
                if (shown == null || !shown.isValid()) {
                    throw new IllegalStateException("no remote display to stop");
                }
                return null;
            }
        });
        task.addOnCompleteListener(new zzaa(this));
        return task;
    }

    void zzdo(String message) {
        Log.d(TAG, message);
    }

    static Display access$3500(CastRemoteDisplayLocalService service, Object display) {
        return service.display = (Display) display;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
