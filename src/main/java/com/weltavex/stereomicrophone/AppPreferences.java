/*
 * Loads the settings screen from its XML resource and gates push-to-talk on the intent that
 * launched it.
 */
package com.weltavex.stereomicrophone;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Push-to-talk is premium, so it is disabled in the free copy.
 */
public class AppPreferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // A missing extra counts as false, so push-to-talk stays disabled unless the caller passes
        // a true PREMIUM_COPY.
        findPreference("walkey_talkey").setEnabled(getIntent().getBooleanExtra("PREMIUM_COPY", false));
    }
}
