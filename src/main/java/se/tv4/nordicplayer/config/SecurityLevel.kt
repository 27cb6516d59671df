/*
 * Two security levels that PlayerSettings.enforcedSecurityLevel may enforce.
 */
package se.tv4.nordicplayer.config

enum class SecurityLevel {
    L1,
    L3,
}
