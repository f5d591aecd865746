// Stand-in for Google Play services' LocationSettingsRequest and its builder (a_2), under the
// shrunk names the app calls.
package g1;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

public class d_2 {
    final List<LocationRequest> requests;

    d_2(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static class a_2 {
        private final List<LocationRequest> requests = new ArrayList<>();

        /** Adds a location request. */
        public a_2 a(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /** Builds the settings request. */
        public d_2 b() {
            return new d_2(new ArrayList<>(requests));
        }
    }
}
