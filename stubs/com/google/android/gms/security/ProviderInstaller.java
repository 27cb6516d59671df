// Stand-in for Google Play services' ProviderInstaller (play-services-basement, not served by any registry here).
// There are no Play services on this host: the platform's own security provider stays in place.
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {
    /**
     * Never throws, unlike Play services.
     */
    public static void installIfNeeded(Context context) {
    }
}
