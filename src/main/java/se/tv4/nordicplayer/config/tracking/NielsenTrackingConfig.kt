/*
 * Immutable Nielsen settings; debug mode stays off unless the caller sets enableDebugMode.
 */
package se.tv4.nordicplayer.config.tracking

public data class NielsenTrackingConfig(
    val appId: String,
    val appName: String,
    val enableDebugMode: Boolean = false,
)
