// Stand-in for Google Play services' ResolvableApiException: a failed check that the user can
// resolve on a settings screen.
package t0;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class i_2 extends Exception {
    private final Intent resolution;

    public i_2(Intent resolution) {
        super("Location settings are not satisfied");
        this.resolution = resolution;
    }

    /** Starts the resolution screen for a result, as startResolutionForResult. */
    public void b(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(resolution, requestCode);
    }
}
