/*
 * Room database holding the single offline_license table at schema version 1 and handing out its
 * DAO.
 */
package se.tv4.nordicplayer.service.offline.storage.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [OfflineLicense::class], version = 1, exportSchema = false)
internal abstract class OfflineDatabase : RoomDatabase() {
    abstract fun OfflineLicenseDao(): OfflineLicenseDao
}
