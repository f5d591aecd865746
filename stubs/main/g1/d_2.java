// Stand-in for Google Play services' LocationSettingsRequest and its builder (a_2), under the
// shrunk names the app calls. The settings check asks only whether location is on.
package g1;

import com.google.android.gms.location.LocationRequest;

public class d_2 {
    public static class a_2 {
        /** Adds a location request. */
        public a_2 a(LocationRequest request) {
            return this;
        }

        /** Builds the settings request. */
        public d_2 b() {
            return new d_2();
        }
    }
}
