/*
 * Groups rating data; system and ageRating may be null, and descriptors may be empty.
 */
package se.tv4.nordicplayer.video

data class ContentRating(
    val system: String?,
    val descriptors: List<String>,
    val ageRating: String?,
    val isProductPlacement: Boolean,
)
