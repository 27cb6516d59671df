/*
 * Describes a stored video's download state, size, progress and expiry times.
 */
package se.tv4.nordicplayer.service.offline.data

import java.time.LocalDateTime

data class OfflineVideo(
    val assetId: String,
    val status: DownloadStatus,
    val playableUntil: LocalDateTime = LocalDateTime.now(),
    val drmValidTo: LocalDateTime = LocalDateTime.now(),
    val sizeInBytes: Long? = null,
    val downloadedPercent: Int = 0,
)
