// Stand-in for the play-services task scheduler's one-off task and its builder.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    OneoffTask(Builder b) {
        super(b.tag, b.updateCurrent, b.service, b.windowStart, b.windowEnd);
    }

    public static class Builder {
        private String tag;
        private boolean updateCurrent;
        private Class<? extends GcmTaskService> service;
        private long windowStart;
        private long windowEnd;

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            windowStart = windowStartDelaySeconds;
            windowEnd = windowEndDelaySeconds;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        /**
         * Builds without checks, whereas the play-services builder throws IllegalArgumentException
         * when the tag, service or execution window is missing.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
