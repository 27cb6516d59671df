/*
 * Sends stored offline analytics events through npawApi, which is set up from the player and
 * client config on each call.
 */
package se.tv4.nordicplayer.service.offline

import android.app.Application

import se.tv4.nordicplayer.analytics.npaw.NpawApi
import se.tv4.nordicplayer.analytics.npaw.NpawApiImpl
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.util.isConnectedToInternet

class OfflineAnalytics(
    private val application: Application,
) {

    private val npawApi: NpawApi = NpawApiImpl()

    fun sendPendingAnalytics(playerConfig: PlayerConfig, clientConfig: ClientConfig) {
        // Nothing is sent when no npaw tracking config exists. Otherwise initialize must run
        // before sendOfflineEvents, and its third argument is true when the device lacks an
        // internet connection.
        playerConfig.trackingConfig?.npawTrackingConfig?.let {
            npawApi.initialize(application, it, !application.isConnectedToInternet(), playerConfig, clientConfig)
            npawApi.sendOfflineEvents()
        }
    }
}
