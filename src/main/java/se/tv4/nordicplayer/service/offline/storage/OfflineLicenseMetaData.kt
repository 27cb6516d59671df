package se.tv4.nordicplayer.service.offline.storage

/**
 * OfflineLicenseMetaData provides data about a license that is saved in storage.
 * @param[assetId] id of an asset for a saved license
 * @param[playableUntil] duration (ms) of how long an offline asset still can be played before
 * user needs to send playback confirmation
 * @param[drmValidTo] UNIX timestamp of an ending validity date of a license
 */
data class OfflineLicenseMetaData(val assetId: String, val playableUntil: Long = 0L, val drmValidTo: Long = 0L)
