/*
 * Every getter recomputes its value on each read, so changes to the options or the device locale
 * reach the next request. Values set in the options take precedence over what the package manager
 * reports.
 */
package com.npaw.analytics.session

import android.content.Context
import android.os.Build
import com.npaw.core.options.AnalyticsOptions
import com.npaw.shared.core.params.Param
import java.util.Locale
import org.json.JSONObject

/**
 * The params of the session requests that come from the analytics options and the app.
 */
class SessionParams(
    private val coreOptions: AnalyticsOptions,
    private val applicationContext: Context
) {
    @get:Param(key = "appName", priority = 10)
    val appName: String?
        get() = coreOptions.appName ?: applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString()

    @get:Param(key = "appReleaseVersion", priority = 10)
    val appReleaseVersion: String?
        get() = coreOptions.appReleaseVersion ?: runCatching {
            applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
        }.getOrNull()

    @get:Param(key = "username", priority = 10)
    val username: String?
        get() = coreOptions.username

    @get:Param(key = "userType", priority = 10)
    val userType: String?
        get() = coreOptions.userType

    @get:Param(key = "profile", priority = 10)
    val profileId: String?
        get() = coreOptions.profileId

    @get:Param(key = "language", priority = 10)
    val language: String
        get() = Locale.getDefault().toLanguageTag()

    @get:Param(key = "deviceInfo", priority = 10)
    val deviceInfo: String
        get() = JSONObject(
            mapOf(
                "deviceType" to (coreOptions.deviceType ?: "Android"),
                "model" to Build.MODEL,
                "brand" to Build.BRAND,
                "osName" to "Android",
                "osVersion" to Build.VERSION.RELEASE
            )
        ).toString()
}
