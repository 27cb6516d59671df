/*
 * Holds sharing details, a subject and a url, with sharing disabled unless enabled is passed as
 * true.
 */
package se.tv4.fotbollskanalen.widgets.web

data class SharingInfo(
    val enabled: Boolean = false,
    val subject: String = "",
    val url: String = "",
)
