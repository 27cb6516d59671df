/*
 * Categories used to classify why an offline download failed.
 */
package se.tv4.nordicplayer.service.offline

enum class DownloadErrorCategory {
    IntegrationError, DownloadError, NetworkError, ProxyBlocked, InvalidGeoLocation, StorageFull, RenewLicenseFail,
}
