// Stand-in for Firebase Remote Config's settings (firebase-config, not served by any registry here).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long, val fetchTimeoutInSeconds: Long) {
    /**
     * Negative values pass, unlike Firebase.
     */
    class Builder {
        var minimumFetchIntervalInSeconds = 12 * 60 * 60L
        var fetchTimeoutInSeconds = 60L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds, fetchTimeoutInSeconds)
    }
}
