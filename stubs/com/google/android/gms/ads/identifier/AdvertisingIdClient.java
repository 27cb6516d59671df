// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier, not served by any registry
// here). There are no Play services on this host, so unless a run or test gives the device's ID (setInfo), none is
// available: the call fails as it does on a device without Play services, and callers take their own fallback.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info info;

    /**
     * Unlike Play services, this never refuses the main thread and only throws IOException.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (info == null) throw new IOException("Google Play services are not available");
        return info;
    }

    /** The device's advertising ID info, null for none (this stand-in's own member). */
    public static void setInfo(Info deviceInfo) {
        info = deviceInfo;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
