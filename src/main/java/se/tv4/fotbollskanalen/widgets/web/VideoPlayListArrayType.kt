/*
 * Gson type token that captures ArrayList<PlayListItem> for generic deserialization.
 */
package se.tv4.fotbollskanalen.widgets.web

import com.google.gson.reflect.TypeToken
import se.tv4.fotbollskanalen.player.PlayListItem

class VideoPlayListArrayType internal constructor() : TypeToken<ArrayList<PlayListItem>>() {
}
