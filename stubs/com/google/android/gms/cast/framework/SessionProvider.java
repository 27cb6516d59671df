// Stand-in for Google Cast's SessionProvider (play-services-cast-framework, not served by any registry here). The
// stand-in knows cast sessions only.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
