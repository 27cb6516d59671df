package se.tv4.nordicplayer.service.offline.storage.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Save with REPLACE deletes a row with a clashing assetId and inserts the new one. Delete by
 * object matches only on the primary key, so the other fields of the passed object are ignored. An
 * UPDATE or DELETE for an unknown assetId affects no rows.
 */
@Dao
internal interface OfflineLicenseDao {
    /** Save new license for an asset. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(offlineAsset: OfflineLicense)

    /** Update playableUntil property for an asset. */
    @Query("UPDATE offline_license SET playableUntil = :playableUntil WHERE assetId = :assetId")
    fun updatePlayableUntil(assetId: String, playableUntil: Long)

    /** Delete a saved license for an asset. */
    @Delete
    fun delete(offlineAsset: OfflineLicense)

    /** Delete a saved license for an asset. */
    @Query("DELETE FROM offline_license WHERE assetId = :assetId")
    fun delete(assetId: String)

    /** Gets the license for an asset from storage. */
    @Query("SELECT * FROM offline_license WHERE assetId = :assetId")
    fun getByAssetId(assetId: String): OfflineLicense?

    /** Gets all licenses from storage. */
    @Query("SELECT * FROM offline_license")
    fun getAll(): List<OfflineLicense>

    /** Deletes all licenses from storage. */
    @Query("DELETE FROM offline_license")
    fun deleteAll()

    /** Gets all licenses whose drmValidTo is before the given time. */
    @Query("SELECT * FROM offline_license WHERE drmValidTo < :expiredDateTime" )
    fun getInValidItems(expiredDateTime: Long): List<OfflineLicense>
}
