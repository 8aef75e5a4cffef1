// Stand-in for Google Play services' GCM network manager (not served): a task run once.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {

    OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.extras);
    }

    public static class Builder {
        Class<? extends GcmTaskService> service;
        String tag;
        Bundle extras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Ignored here; Play services runs the task only within this window, counted in seconds
         * from scheduling.
         */
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
