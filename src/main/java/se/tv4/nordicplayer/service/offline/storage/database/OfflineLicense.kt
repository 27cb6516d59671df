/*
 * Room row for one offline license keyed by asset id, with equality and hashing written by hand so
 * the license byte array counts by its content.
 */
package se.tv4.nordicplayer.service.offline.storage.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "offline_license")
data class OfflineLicense(
    @PrimaryKey
    val assetId: String,
    val playableUntil: Long = 0L,
    val drmLicense: ByteArray? = null,
    val drmValidTo: Long = 0L
) {
    /**
     * Two rows are equal only when all four fields match; a null license equals only another null
     * license.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OfflineLicense

        if (assetId != other.assetId) return false
        if (playableUntil != other.playableUntil) return false
        // Licenses are compared by content, not by array reference
        if (drmLicense != null) {
            if (other.drmLicense == null) return false
            if (!drmLicense.contentEquals(other.drmLicense)) return false
        } else if (other.drmLicense != null) return false
        return drmValidTo == other.drmValidTo
    }

    override fun hashCode(): Int {
        var result = assetId.hashCode()
        result = 31 * result + playableUntil.hashCode()
        // A null license adds 0 here, which keeps the hash in step with equals.
        result = 31 * result + (drmLicense?.contentHashCode() ?: 0)
        result = 31 * result + drmValidTo.hashCode()
        return result
    }
}
