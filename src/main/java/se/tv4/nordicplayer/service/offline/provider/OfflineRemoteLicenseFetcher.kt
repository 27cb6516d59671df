/*
 * Fetches offline Widevine licenses for DASH content and renews stored ones. Each public call
 * builds its own OfflineLicenseHelper through getOfflineHelper and releases it before returning.
 * getOfflineHelper first puts the Content-Type and Castlabs token headers onto the caller's OkHttp
 * data source factory. downloadLicense then loads the manifest through that same factory and takes
 * DRM init data from its first period. It asks the helper for a license and pairs the key set with
 * an absolute expiry time.
 */
package se.tv4.nordicplayer.service.offline.provider

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import se.tv4.nordicplayer.service.offline.data.VideoLicense
import se.tv4.nordicplayer.video.CastlabsLicense

/**
 * Downloads and renews offline Widevine licenses from the Castlabs license server.
 */
internal object OfflineRemoteLicenseFetcher {
    private const val CONTENT_TYPE_HEADER_NAME = "Content-Type"
    private const val CONTENT_TYPE_VALUE = "application/octet-stream"

    /**
     * Returns null when the manifest's first period yields no DRM init data or no license comes
     * back. Otherwise it wraps the key set with its expiry in epoch milliseconds.
     */
    fun downloadLicense(
        okHttpDataSourceFactory: OkHttpDataSource.Factory,
        castlabsLicense: CastlabsLicense,
        manifestUrl: String
    ): VideoLicense? {
        val offlineHelper = getOfflineHelper(okHttpDataSourceFactory, castlabsLicense)
        val drmInitData = getDrmInitData(manifestUrl, okHttpDataSourceFactory)

        val license = drmInitData?.let { offlineHelper.downloadLicense(it) }
        val licenseExpiresOn = if (license == null) {
            0L
        } else {
            val now = System.currentTimeMillis()
            // The first value of the pair is the license's remaining seconds, so 3600 seconds left
            // becomes now plus 3,600,000 ms.
            now + (offlineHelper.getLicenseDurationRemainingSec(license).first * 1000)
        }
        offlineHelper.release()
        return license?.let {
            VideoLicense(
                it,
                licenseExpiresOn
            )
        }
    }

    @Throws(DrmSession.DrmSessionException::class)
    fun renewLicense(
        okHttpDataSourceFactory: OkHttpDataSource.Factory,
        castlabsLicense: CastlabsLicense,
        keySetId: ByteArray
    ): ByteArray {
        val offlineHelper = getOfflineHelper(okHttpDataSourceFactory, castlabsLicense)
        val renewedLicense = offlineHelper.renewLicense(keySetId)
        offlineHelper.release()
        return renewedLicense
    }

    /**
     * Only period 0 is read; a null result makes downloadLicense skip the license request.
     */
    fun getDrmInitData(
        manifestUrl: String,
        okHttpDataSourceFactory: OkHttpDataSource.Factory
    ): Format? {
        val dataSource: DataSource = okHttpDataSourceFactory.createDataSource()
        val manifest: DashManifest = DashUtil.loadManifest(dataSource, Uri.parse(manifestUrl))
        return DashUtil.loadFormatWithDrmInitData(
            dataSource,
            manifest.getPeriod(0)
        )
    }

    private fun getOfflineHelper(
        okHttpDataSourceFactory: OkHttpDataSource.Factory,
        castlabsLicense: CastlabsLicense
    ): OfflineLicenseHelper {
        // Headers are set on the passed factory itself, so every data source it creates afterwards
        // sends them, including the manifest load in downloadLicense.
        okHttpDataSourceFactory.setDefaultRequestProperties(
            mapOf(
                CONTENT_TYPE_HEADER_NAME to CONTENT_TYPE_VALUE,
                "x-dt-auth-token" to castlabsLicense.token
            )
        )
        return OfflineLicenseHelper.newWidevineInstance(
            castlabsLicense.url,
            okHttpDataSourceFactory,
            DrmSessionEventListener.EventDispatcher()
        )
    }
}
