/*
 * Holds an optional numeric code, type and reason for a cast failure, copyable from a MediaError.
 */
package se.tv4.cc3

import com.google.android.gms.cast.MediaError

@Suppress("unused")
data class CastError(val castErrorCode: Int? = null, val castErrorType: String? = null, val castErrorReason: String? = null) {
  constructor(mediaError: MediaError) :
    this(mediaError.detailedErrorCode, mediaError.type, mediaError.reason)
}
