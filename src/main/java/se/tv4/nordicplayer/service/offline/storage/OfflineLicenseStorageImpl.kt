package se.tv4.nordicplayer.service.offline.storage

import android.content.Context

import androidx.room.Room

import se.tv4.nordicplayer.service.offline.storage.database.OfflineDatabase
import se.tv4.nordicplayer.service.offline.storage.database.OfflineLicense
import se.tv4.nordicplayer.service.offline.storage.database.OfflineLicenseDao
import se.tv4.nordicplayer.service.offline.toOfflineLicence

/**
 * OfflineLicenseStorage is a persistent database for offline DRM license. Data will be persistent
 * between sessions, i.e. when app is restarted.
 *
 * *Current implementation uses an Android Room library for database
 * @param[context] application context
 */
class OfflineLicenseStorageImpl(val context: Context) : OfflineLicenseStorage {
    /**
     * Queries run on the calling thread, the main thread included. A schema version change erases
     * every saved license instead of migrating it.
     */
    private val offlineLicenseDao: OfflineLicenseDao =
        Room.databaseBuilder(context, OfflineDatabase::class.java, "offlineDB")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
            .OfflineLicenseDao()

    /**
     * Gets metadata of a saved license from storage.
     * @param[assetId] id of an asset used for fetching data from storage
     * @result Returns [OfflineLicenseMetaData] for an asset or null if asset is not found.
     * */
    override fun get(assetId: String): OfflineLicenseMetaData? = offlineLicenseDao.getByAssetId(assetId)?.toLicenseMetaData()

    /**
     * Updates field "playableUntil" for a saved license
     * @param assetId The asset id
     * @param playableUntil The duration (ms) of how much time an offline asset has before it
     * expires and needs user confirmation
     */
    override fun updatePlayableUntil(assetId: String, playableUntil: Long) {
        // Only an existing row is changed. An unknown assetId leaves the table untouched and no
        // row is created.
        offlineLicenseDao.updatePlayableUntil(assetId, playableUntil)
    }

    /**
     * Gets all saved licenses from storage.
     * @result Returns a list of [OfflineLicenseMetaData] for assets with saved license
     */
    override fun getAll() = offlineLicenseDao.getAll().map { it.toLicenseMetaData() }

    /**
     * Saves a license for an asset in storage.
     * @param[licenseData] byte array of a license data
     * @param[licenseMetaData] metadata of a license (e.g. date when it expires)
     */
    override fun save(licenseData: ByteArray?, licenseMetaData: OfflineLicenseMetaData) {
        // Any existing row with the same assetId is replaced, so both the license bytes and the
        // metadata are overwritten.
        offlineLicenseDao.save(licenseMetaData.toOfflineLicence(licenseData))
    }

    /**
     * Gets license data for an asset from storage
     * @param[assetId] id of an asset used for fetching data from storage
     * @result Returns license data (byte array) for an asset or null if asset is not found.
     * */
    override fun getLicense(assetId: String): ByteArray? = offlineLicenseDao.getByAssetId(assetId)?.drmLicense

    /** Removes a license for an asset from storage. */
    override fun remove(assetId: String) {
        // Removing an unknown assetId changes nothing.
        offlineLicenseDao.delete(assetId)
    }

    /**
     * Clears a storage.
     */
    override fun clear() {
        offlineLicenseDao.deleteAll()
    }

    /**
     * Gets licenses that have expired playByDate/purchase duration
     * @param[expiredDateTime] UNIX timestamp in seconds when licenses are counted as expired
     * @result Returns a list of [OfflineLicenseMetaData] with expired licenses
     */
    override fun getInvalidItems(expiredDateTime: Long): List<OfflineLicenseMetaData> {
        // The comparison is strict, so an item whose drmValidTo equals expiredDateTime is not
        // returned.
        return offlineLicenseDao.getInValidItems(expiredDateTime).map { it.toLicenseMetaData() }
    }

    /**
     * The license bytes are left out here; use getLicense to read them.
     */
    private fun OfflineLicense.toLicenseMetaData(): OfflineLicenseMetaData =
        OfflineLicenseMetaData(assetId, playableUntil, drmValidTo)
}
