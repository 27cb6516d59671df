// Stand-in for Google Play services' GoogleApiAvailability (play-services-base, not served by any registry here).
// The Google Cast stand-in in stubs/ takes the place of Play services for casting, so they count as available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * This is always SUCCESS, while Play services checks the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
