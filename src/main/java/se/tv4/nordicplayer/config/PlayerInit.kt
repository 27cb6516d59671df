/*
 * Groups player and client configuration, authentication, and two callbacks invoked on demand.
 */
package se.tv4.nordicplayer.config

data class PlayerInit(
    val playerConfig: PlayerConfig,
    val clientConfig: ClientConfig,
    val clientAuthentication: ClientAuthentication,
    val consentStringProvider: () -> String,
    val isActivityFinishing: () -> Boolean
)
