// Stand-in for the audience-measurement library's entry point: a view event is logged (tag "Analytics")
// once per client, its persistent labels merged under the event's labels; nothing is sent anywhere.
package com.comscore;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Analytics {
    private static final Configuration CONFIGURATION = new Configuration();

    public static Configuration getConfiguration() {
        return CONFIGURATION;
    }

    public static void notifyViewEvent(Map<String, String> labels) {
        for (PublisherConfiguration client : CONFIGURATION.clients()) {
            Map<String, String> event = new TreeMap<>(client.getPersistentLabels());
            event.putAll(labels);
            Log.i("Analytics", "view event for " + client.getPublisherId() + ": " + event);
        }
    }
}
