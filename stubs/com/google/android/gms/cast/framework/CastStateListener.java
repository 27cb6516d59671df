// Stand-in for Google Cast's CastStateListener (play-services-cast-framework, not served by any registry here).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
