/*
 * Maps a player ErrorCategory onto the download error categories.
 */
package se.tv4.nordicplayer.service.offline

import se.tv4.nordicplayer.state.ErrorCategory

val ErrorCategory.toDownloadError: DownloadErrorCategory
    get() = when (this) {
        ErrorCategory.INTEGRATION_ERROR -> DownloadErrorCategory.IntegrationError
        ErrorCategory.NETWORK_TIMEOUT -> DownloadErrorCategory.NetworkError
        ErrorCategory.PROXY_BLOCKED -> DownloadErrorCategory.ProxyBlocked
        ErrorCategory.INVALID_GEO_LOCATION -> DownloadErrorCategory.InvalidGeoLocation
        // Stream-not-started counts as an integration error, the same as INTEGRATION_ERROR, and
        // any category not listed here falls back to DownloadError.
        ErrorCategory.STREAM_NOT_STARTED -> DownloadErrorCategory.IntegrationError
        else -> DownloadErrorCategory.DownloadError
    }
