// Stand-in for the audience-measurement library's publisher client: id, secret and persistent labels.
package com.comscore;

import java.util.HashMap;
import java.util.Map;

public class PublisherConfiguration {
    private final String publisherId;
    private final Map<String, String> persistentLabels;

    private PublisherConfiguration(Builder b) {
        publisherId = b.publisherId;
        persistentLabels = new HashMap<>(b.persistentLabels);
    }

    public String getPublisherId() {
        return publisherId;
    }

    public Map<String, String> getPersistentLabels() {
        return persistentLabels;
    }

    public static class Builder {
        private String publisherId;
        private String publisherSecret;
        private Map<String, String> persistentLabels = new HashMap<>();

        public Builder publisherId(String publisherId) {
            this.publisherId = publisherId;
            return this;
        }

        public Builder publisherSecret(String publisherSecret) {
            this.publisherSecret = publisherSecret;
            return this;
        }

        public Builder persistentLabels(Map<String, String> labels) {
            persistentLabels = labels;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(this);
        }
    }
}
