/*
 * Extension helpers that configure Firebase Remote Config with the caller's fetch timeout and a
 * minimum fetch interval, then fetch and activate.
 */
package se.tv4.fotbollskanalen.utils

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import java.util.concurrent.TimeUnit

fun FirebaseRemoteConfig.setConfigSettingsAsync(context: Context, fetchTimeoutSeconds: Long) {
    val isDebug = DebugUtils.appIsInDebugMode(context)
    val configSettings = remoteConfigSettings {
        // Debug builds may refetch every 60 seconds; other builds wait 3600 seconds between
        // fetches.
        minimumFetchIntervalInSeconds = if (isDebug) 60 else TimeUnit.HOURS.toSeconds(1)
        fetchTimeoutInSeconds = fetchTimeoutSeconds
    }
    setConfigSettingsAsync(configSettings)
}

fun FirebaseRemoteConfig.fetchAndActivate(context: Context, fetchTimeoutSeconds: Long): Task<Boolean> {
    // The Task returned by the settings call is not awaited, so the fetch starts right after the
    // settings are submitted.
    setConfigSettingsAsync(context, fetchTimeoutSeconds)
    return fetchAndActivate()
}
