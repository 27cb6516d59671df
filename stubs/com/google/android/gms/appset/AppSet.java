// Stand-in for Google Play services' app set ID API (play-services-appset, not served by any registry here).
// There are no Play services on this host, so the app set ID is never available: the task fails, as it does on a
// device without Play services, and callers take their own fallback.
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {
    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient();
    }
}
