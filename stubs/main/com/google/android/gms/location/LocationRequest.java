// Stand-in for Google Play services' LocationRequest (absent on these machines), with only the
// members the app calls, under the shrunk names it calls them by. The settings check reads none
// of its values, so it keeps none.
package com.google.android.gms.location;

public class LocationRequest {
    /** Sets the priority, as setPriority. */
    public LocationRequest n(int priority) {
        return this;
    }

    public static class Builder {
        public Builder(int priority, long interval) {
        }

        /** Waits for an accurate location. */
        public Builder d(boolean waitForAccurateLocation) {
            return this;
        }

        /** Maximum update delay. */
        public Builder c(long millis) {
            return this;
        }

        /** Minimum update interval. */
        public Builder b(long millis) {
            return this;
        }

        public LocationRequest a() {
            return new LocationRequest();
        }
    }
}
