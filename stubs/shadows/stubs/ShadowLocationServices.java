// Stand-in for Google Play services, which is absent on these machines: a shadow of
// LocationServices whose settings client checks on the framework whether location is on. When it
// is off, the check fails with a resolvable exception that opens the system's location settings.
package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient() {
            @Override
            public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                LocationManager manager = activity.getSystemService(LocationManager.class);
                if (manager != null && manager.isLocationEnabled()) {
                    return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
                }
                PendingIntent settings = PendingIntent.getActivity(activity, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return Tasks.forException(new ResolvableApiException(
                        new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are not satisfied", settings)));
            }

            @Override
            public Task<Boolean> isGoogleLocationAccuracyEnabled() {
                // Throws here, where Play services returns a task with the answer.
                throw new UnsupportedOperationException();
            }

            @Override
            public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
