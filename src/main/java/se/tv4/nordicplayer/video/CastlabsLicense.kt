/*
 * Holds a license URL and token together as one value-compared record.
 */
package se.tv4.nordicplayer.video

data class CastlabsLicense(val url: String, val token: String)
