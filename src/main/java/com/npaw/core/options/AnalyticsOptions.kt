/*
 * Holds analytics settings as mutable properties on top of the core options, so they can be
 * changed on the live object. The nested builder sets a subset of them on a single instance and
 * returns that instance.
 */
package com.npaw.core.options

/**
 * Options of the analytics product, changeable while it runs.
 */
class AnalyticsOptions : CoreOptions() {
    /** When set, events are stored on the device and sent later through the offline send call. */
    var isOffline: Boolean = false
    var username: String? = null
    var userType: String? = null
    var userId: String? = null
    var profileId: String? = null
    var contentResource: String? = null
    var appName: String? = null
    var appReleaseVersion: String? = null
    var deviceType: String? = null
    var autoDetectBackground: Boolean = true
    /**
     * Private and reached only through the Java-style getter and setter; it starts at 0.
     */
    private var appSessionStopTimeout: Long = 0L

    /**
     * Gives the same value as the public autoDetectBackground property, in accessor form.
     */
    fun isAutoDetectBackground(): Boolean = autoDetectBackground

    fun getAppSessionStopTimeout(): Long = appSessionStopTimeout

    fun setAppSessionStopTimeout(value: Long) {
        appSessionStopTimeout = value
    }

    /**
     * Each setter writes straight into one options object and build returns that same object, so
     * setters called after build still change the built options.
     */
    class Builder {
        private val options = AnalyticsOptions()

        fun isOffline(value: Boolean) = apply { options.isOffline = value }

        fun setUsername(value: String?) = apply { options.username = value }

        fun setUserType(value: String?) = apply { options.userType = value }

        fun setAppReleaseVersion(value: String?) = apply { options.appReleaseVersion = value }

        fun setDeviceType(value: String?) = apply { options.deviceType = value }

        /**
         * Host and https come from CoreOptions and set where FastData is reached.
         */
        fun setHost(value: String) = apply { options.host = value }

        fun setHttps(value: Boolean) = apply { options.isHttps = value }

        fun build(): AnalyticsOptions = options
    }
}
