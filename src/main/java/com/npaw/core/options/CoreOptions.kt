package com.npaw.core.options

/**
 * Options of the core: whether it sends at all, and where its collector's FastData lives ([host], over https
 * unless [isHttps] is off).
 */
open class CoreOptions {
    var isEnabled: Boolean = true
    var host: String = "lma.example"
    var isHttps: Boolean = true
    var deviceId: String? = null
}
