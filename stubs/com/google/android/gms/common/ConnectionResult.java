// Stand-in for Google Play services' ConnectionResult (play-services-basement, used with Google Cast; not served by any
// registry here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
