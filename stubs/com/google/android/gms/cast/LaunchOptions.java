// Stand-in for Google Cast's LaunchOptions (play-services-cast, not served by any registry here). The stand-in
// receiver needs no launch options, so the builder takes them and keeps nothing.
package com.google.android.gms.cast;

public class LaunchOptions {
    private LaunchOptions() {
    }

    public static class Builder {
        public Builder setAndroidReceiverCompatible(boolean androidReceiverCompatible) {
            return this;
        }

        public LaunchOptions build() {
            return new LaunchOptions();
        }
    }
}
