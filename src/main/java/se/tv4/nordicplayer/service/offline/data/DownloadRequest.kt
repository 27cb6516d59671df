/*
 * Bundles an asset id and title with an access token that defaults to null.
 */
package se.tv4.nordicplayer.service.offline.data

data class DownloadRequest(
    val assetId: String,
    val title: String,
    val accessToken: String? = null
)
