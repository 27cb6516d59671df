/*
 * Declares the calls that YouboraAnalyticsProvider needs from the Youbora library: setting the
 * shared analytics options, creating a player adapter, and providing a media source factory built
 * from the tracking config.
 */
package se.tv4.nordicplayer.analytics.youbora

import android.app.Application
import android.content.Context

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.npaw.analytics.core.options.AnalyticsOptions
import com.npaw.analytics.video.VideoOptions

import se.tv4.nordicplayer.analytics.ErrorFiltering
import se.tv4.nordicplayer.config.tracking.YouboraTrackingConfig
import se.tv4.nordicplayer.player.LocalPlayer

internal interface YouboraApi {
    /**
     * May return null, and callers must then skip all adapter calls.
     */
    fun createAdapters(
        context: Context,
        player: LocalPlayer,
        videoOptions: VideoOptions,
        errorFiltering: ErrorFiltering
    ): YouboraAdapter?

    fun updateAnalyticsOptions(update: (AnalyticsOptions) -> Unit)
    fun getMediaSourceFactory(
        application: Application,
        youboraTrackingConfig: YouboraTrackingConfig
    ): DefaultMediaSourceFactory
}
