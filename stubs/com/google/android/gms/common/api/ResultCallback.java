// Stand-in for Google Play services' ResultCallback (play-services-basement, used with Google Cast; not served by any
// registry here).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
