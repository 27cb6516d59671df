/*
 * Contract for persisting offline DRM licenses per asset id, keeping metadata and raw license
 * bytes side by side.
 */
package se.tv4.nordicplayer.service.offline.storage

interface OfflineLicenseStorage {
    fun get(assetId: String): OfflineLicenseMetaData?
    fun updatePlayableUntil(assetId: String, playableUntil: Long)
    fun getAll(): List<OfflineLicenseMetaData>
    /**
     * License bytes may be null, so metadata can be saved without them.
     */
    fun save(licenseData: ByteArray?, licenseMetaData: OfflineLicenseMetaData)
    fun getLicense(assetId: String): ByteArray?
    fun remove(assetId: String)
    fun clear()
    fun getInvalidItems(expiredDateTime: Long): List<OfflineLicenseMetaData>
}
