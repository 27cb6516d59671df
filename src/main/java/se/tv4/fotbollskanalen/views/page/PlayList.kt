/*
 * Holds the playlist items and the selected video id, both empty by default.
 */
package se.tv4.fotbollskanalen.views.page

import se.tv4.fotbollskanalen.player.PlayListItem

data class PlayList(
    val list: ArrayList<PlayListItem> = ArrayList(),
    val selectedVideoId: String = ""
)
