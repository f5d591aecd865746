// Stand-in for Google Play services' LocationServices settings client, under the shrunk names the
// app calls. It checks for real on the framework whether location is on.
package g1;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import j1.f_2;
import t0.i_2;

public class c_2 {
    private final Activity activity;

    private c_2(Activity activity) {
        this.activity = activity;
    }

    /** The settings client of an activity. */
    public static c_2 a(Activity activity) {
        return new c_2(activity);
    }

    /**
     * Checks the location settings: succeeds when location is on, else fails with an exception
     * that opens the system's location settings.
     */
    public f_2<e_2> b(d_2 request) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        if (manager != null && manager.isLocationEnabled()) {
            return f_2.success(new e_2());
        }
        return f_2.failure(new i_2(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
