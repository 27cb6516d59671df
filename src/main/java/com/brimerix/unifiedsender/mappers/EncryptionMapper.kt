package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.dto.Encryption
import org.json.JSONObject

class EncryptionMapper {

    companion object {
        /**
         * Map json in to a corresponding [Encryption] object if possible.
         *
         * @param encryption The json holding the cipher, cipher mode and padding
         * @return The corresponding [Encryption] or `null` when [encryption] is `null`
         */
        fun map(encryption: JSONObject?): Encryption? {
            // Any non-null object yields an Encryption, even with none of the three keys present.
            // Each absent field reaches its type mapper as an empty string from optString.
            if (encryption != null) {
                return Encryption(
                    CipherTypeMapper.map(encryption.optString("cipher")),
                    CipherModeTypeMapper.map(encryption.optString("cipherMode")),
                    PaddingTypeMapper.map(encryption.optString("padding"))
                )
            }

            return null
        }
    }
}
