/*
 * Requests the runtime permissions that are not yet granted and keeps the callback in a static
 * field. The callback is called here only when nothing needs to be asked.
 */
package com.weltavex.stereomicrophone;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * Static, so a later request replaces the callback of an earlier one.
     */
    private static PermissionCallback callback;

    public interface PermissionCallback {
        void onPermissionsGranted();
    }

    /**
     * Requests the given permissions that aren't granted yet
     */
    static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {

        Log.d("crosstalk", "Processing permissions");

        // With no activity nothing is requested, and the callback is neither stored nor called.
        if ( activity == null ) return;

        PermissionHelper.callback = callback;
        List<String> toRequest = new ArrayList<>();

        for(String p: permissions){
            if(ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED){
                Log.d("crosstalk", "adding permission:"+p);
                toRequest.add(p);
            }
        }

        if (!toRequest.isEmpty()) {
            Log.d("crosstalk", "Getting permissions");
            // 32 is the request code the activity's permission result will carry. The callback is
            // not called on this path.
            ActivityCompat.requestPermissions(activity, toRequest.toArray(new String[toRequest.size()]), 32);
        }else{
            //everything is granted - notify the callback
            Log.d("crosstalk", "All permissions granted");
            PermissionHelper.callback.onPermissionsGranted();
        }
        Log.d("crosstalk", "Done with permissions");
    }
}
