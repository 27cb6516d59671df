// Stand-in for Google Cast's Cast (play-services-cast, not served by any registry here): the session listener and the
// callback for messages on a custom namespace.
package com.google.android.gms.cast;

public final class Cast {
    private Cast() {
    }

    public abstract static class Listener {
        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
