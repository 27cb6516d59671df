/*
 * One playlist row: the video id, title, image URL and duration text.
 */
package se.tv4.fotbollskanalen.player

data class PlayListItem(
        val id: String,
        val title: String,
        val imageUrl: String,
        val duration: String
)
