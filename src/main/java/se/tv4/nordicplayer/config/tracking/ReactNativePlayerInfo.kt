package se.tv4.nordicplayer.config.tracking

/** Name and version of the React Native player that embeds this player, reported to NPAW. */
public data class ReactNativePlayerInfo(
    val name: String,
    val version: String,
)
