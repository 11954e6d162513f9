// Stand-in for the audience-measurement library's configuration: the publisher clients, one per publisher id.
package com.comscore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration {
    private final Map<String, PublisherConfiguration> clients = new LinkedHashMap<>();

    public synchronized void addClient(PublisherConfiguration client) {
        clients.put(client.getPublisherId(), client);
    }

    public synchronized PublisherConfiguration getPublisherConfiguration(String publisherId) {
        return clients.get(publisherId);
    }

    synchronized Collection<PublisherConfiguration> clients() {
        return new ArrayList<>(clients.values());
    }
}
