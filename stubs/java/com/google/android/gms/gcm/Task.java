// Stand-in for the play-services task scheduler's task: what to run (service, tag) and when (window in seconds).
package com.google.android.gms.gcm;

public abstract class Task {
    final String tag;
    final boolean updateCurrent;
    final Class<? extends GcmTaskService> service;
    final long windowStart;
    final long windowEnd;

    Task(String tag, boolean updateCurrent, Class<? extends GcmTaskService> service, long windowStart, long windowEnd) {
        this.tag = tag;
        this.updateCurrent = updateCurrent;
        this.service = service;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
