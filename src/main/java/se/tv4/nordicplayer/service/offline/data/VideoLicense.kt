/*
 * Pairs license bytes with an expiry in milliseconds.
 */
package se.tv4.nordicplayer.service.offline.data

data class VideoLicense(val data: ByteArray, val expirationMs: Long) {

    /**
     * Compares the array by content, because the generated equals would compare array references
     * and treat identical bytes as different.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VideoLicense

        if (!data.contentEquals(other.data)) return false
        if (expirationMs != other.expirationMs) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the bytes by content so equal licenses always produce equal hash codes.
        var result = data.contentHashCode()
        result = 31 * result + expirationMs.hashCode()
        return result
    }
}
