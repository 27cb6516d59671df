/*
 * Wraps an optional GDPR consent string as a sendable cast message.
 */
package se.tv4.cc3.dto.cc3

internal data class GdprConsent(val value: String? = null) : SendableCastMessage {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    val type = "gdprConsentString"
}
