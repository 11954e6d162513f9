// Stand-in for the play-services task scheduler's service base: GcmNetworkManager creates it and runs onRunTask.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public abstract int onRunTask(TaskParams params);

    int run(Context context, String tag) {
        attachBaseContext(context);
        onCreate();
        try {
            return onRunTask(new TaskParams(tag));
        } finally {
            onDestroy();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
