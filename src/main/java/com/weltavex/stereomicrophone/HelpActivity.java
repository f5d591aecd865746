/*
 * Shows a static help screen from the help layout; it keeps no state and reads nothing from its
 * intent.
 */
package com.weltavex.stereomicrophone;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows how to connect two phones and stream between them.
 */
public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
