// Stand-in for Google Play services' LocationRequest (absent on these machines), with only the
// members the app calls, under the shrunk names it calls them by.
package com.google.android.gms.location;

public class LocationRequest {
    int priority;
    long interval;

    LocationRequest(int priority, long interval) {
        this.priority = priority;
        this.interval = interval;
    }

    /** Sets the priority, as setPriority. */
    public LocationRequest n(int priority) {
        this.priority = priority;
        return this;
    }

    public static class Builder {
        private final int priority;
        private final long interval;

        public Builder(int priority, long interval) {
            this.priority = priority;
            this.interval = interval;
        }

        /** Waits for an accurate location; not used by the settings check. */
        public Builder d(boolean waitForAccurateLocation) {
            return this;
        }

        /** Maximum update delay; not used by the settings check. */
        public Builder c(long millis) {
            return this;
        }

        /** Minimum update interval; not used by the settings check. */
        public Builder b(long millis) {
            return this;
        }

        public LocationRequest a() {
            return new LocationRequest(priority, interval);
        }
    }
}
