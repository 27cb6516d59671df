// Stand-in for Google Play services' AppSetIdClient (play-services-appset, not served by any registry here).
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public class AppSetIdClient {
    public Task<AppSetIdInfo> getAppSetIdInfo() {
        return new Task<>(null, new IllegalStateException("Google Play services are not available"));
    }
}
