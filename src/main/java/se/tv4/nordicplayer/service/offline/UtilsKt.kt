/*
 * Converts between download records, stored license metadata, license entities and the offline
 * video model. A VideoDownload becomes OfflineLicenseMetaData. That metadata yields an
 * OfflineVideo when combined with a Media3 Download, or an OfflineLicense when combined with
 * license bytes. Epoch-millisecond timestamps are turned into local date-times.
 */
package se.tv4.nordicplayer.service.offline

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.Download.STATE_COMPLETED
import androidx.media3.exoplayer.offline.Download.STATE_DOWNLOADING
import androidx.media3.exoplayer.offline.Download.STATE_FAILED
import androidx.media3.exoplayer.offline.Download.STATE_QUEUED
import androidx.media3.exoplayer.offline.Download.STATE_REMOVING
import androidx.media3.exoplayer.offline.Download.STATE_RESTARTING
import androidx.media3.exoplayer.offline.Download.STATE_STOPPED

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

import se.tv4.nordicplayer.service.offline.data.DownloadStatus
import se.tv4.nordicplayer.service.offline.data.OfflineVideo
import se.tv4.nordicplayer.service.offline.data.VideoDownload
import se.tv4.nordicplayer.service.offline.storage.OfflineLicenseMetaData
import se.tv4.nordicplayer.service.offline.storage.database.OfflineLicense

fun VideoDownload.toOfflineLicenseMetaData(): OfflineLicenseMetaData {
    return OfflineLicenseMetaData(
        assetId = assetId,
        playableUntil = playableUntil,
        drmValidTo = drmValidTo,
    )
}

/**
 * A null download gives status None, 0 percent and 0 bytes, while the metadata fields still come
 * through unchanged.
 */
fun OfflineLicenseMetaData.toDownLoadItem(download: Download?) =
    OfflineVideo(
        status = when (download?.state) {
            STATE_QUEUED -> DownloadStatus.Queued
            STATE_STOPPED -> DownloadStatus.Stopped
            STATE_DOWNLOADING -> DownloadStatus.Downloading
            STATE_COMPLETED -> DownloadStatus.Completed
            STATE_RESTARTING -> DownloadStatus.Restarting
            STATE_REMOVING -> DownloadStatus.Removing
            STATE_FAILED -> DownloadStatus.Failed
            else -> DownloadStatus.None
        },
        downloadedPercent = when (download?.state) {
            // Completed reports exactly 100 rather than relying on percentDownloaded. Other states
            // truncate the float, so 99.7 becomes 99.
            STATE_COMPLETED -> 100
            else -> download?.percentDownloaded?.toInt() ?: 0
        },
        sizeInBytes = download?.bytesDownloaded ?: 0,
        assetId = assetId,
        playableUntil = playableUntil.toLocalDateTime(),
        drmValidTo = drmValidTo.toLocalDateTime(),
    )


/**
 * The license bytes may be null and are stored as given.
 */
fun OfflineLicenseMetaData.toOfflineLicence(license: ByteArray?): OfflineLicense =
    OfflineLicense(
        assetId = assetId,
        playableUntil = playableUntil,
        drmLicense = license,
        drmValidTo = drmValidTo,
    )

/**
 * Treats the Long as epoch milliseconds and converts it in the device's current default time zone,
 * so the same value yields different wall-clock times in different zones.
 */
fun Long.toLocalDateTime(): LocalDateTime =
    Instant.ofEpochMilli(this)
        .atZone(ZoneId.systemDefault())
        .toLocalDateTime()
