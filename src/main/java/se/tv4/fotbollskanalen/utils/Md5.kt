package se.tv4.fotbollskanalen.utils

import java.security.MessageDigest

object Md5 {

    /** The lowercase hex MD5 of the UTF-8 bytes of [value]. */
    fun hash(value: String): String {
        return MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
