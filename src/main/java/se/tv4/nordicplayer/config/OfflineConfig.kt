/*
 * Groups offline endpoint, protocol, DRM and download limits, plus a Class for a Media3
 * DownloadService subclass.
 */
package se.tv4.nordicplayer.config

import androidx.media3.exoplayer.offline.DownloadService

data class OfflineConfig(
    val endpointUrl: String,
    val protocol: String,
    val drm: String,
    val maxParallelDownloads: Int,
    val maxVideoBitrate: Int,
    val downloadServiceClass: Class<out DownloadService>
)
